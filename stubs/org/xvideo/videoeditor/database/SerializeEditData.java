/*
 * Stand-in for the native merge library's edit data: what MainActivity.mergeAllClips hands to
 * nativeVideoTrimSplitMerging.
 */
package org.xvideo.videoeditor.database;

import java.util.ArrayList;

public class SerializeEditData {
	public int editType;
	public int inputFileTotalNum;
	public ArrayList<String> inputFilePath;
	public int mergeTotalNum;
	public ArrayList<String> mergeTmpFilePath;
	public ArrayList<String> mergeOutputFilePath;
	public int MergeVideoSizePreset;
	public int MergeVideoWidth;
	public int MergeVideoHeight;
	public int MergeForceAccuracy;
}
