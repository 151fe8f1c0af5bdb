/*
 * Stand-in for the work of libffmpegv6's merge (editType 2), called from stubs/ffmpegv6.c: each
 * input is scaled into its temporary file, then all are joined in order, through the machine's
 * ffmpeg. An input without sound gets silence.
 */
package org.xvideo.videoeditor.database;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeMerge {
	public static final int MERGE = 2;

	public static int merge(SerializeEditData data) {
		if (data.editType != MERGE || data.mergeTotalNum == 0) return 1;
		String size = data.MergeVideoWidth + ":" + data.MergeVideoHeight;
		for (int i = 0; i < data.mergeTotalNum; i++) {
			String in = data.inputFilePath.get(i);
			boolean audio = hasAudio(in);
			List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-y", "-i", in));
			if (!audio) {
				cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "anullsrc=r=44100:cl=stereo", "-shortest"));
			}
			cmd.addAll(Arrays.asList("-map", "0:v:0", "-map", audio ? "0:a:0" : "1:a:0",
					"-vf", "scale=" + size + ",setsar=1,fps=25,format=yuv420p",
					"-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", "-ar", "44100", "-ac", "2",
					data.mergeTmpFilePath.get(i)));
			if (run(cmd) != 0) return 1;
		}
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-y"));
		StringBuilder filter = new StringBuilder();
		for (int i = 0; i < data.mergeTotalNum; i++) {
			cmd.addAll(Arrays.asList("-i", data.mergeTmpFilePath.get(i)));
			filter.append("[").append(i).append(":v][").append(i).append(":a]");
		}
		filter.append("concat=n=").append(data.mergeTotalNum).append(":v=1:a=1[v][a]");
		cmd.addAll(Arrays.asList("-filter_complex", filter.toString(), "-map", "[v]", "-map", "[a]",
				"-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", data.mergeOutputFilePath.get(0)));
		return run(cmd);
	}

	private static boolean hasAudio(String path) {
		try {
			Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a",
					"-show_entries", "stream=index", "-of", "csv=p=0", path).start();
			boolean audio = p.getInputStream().read() != -1;
			p.waitFor();
			return audio;
		} catch (Exception e) {
			return false;
		}
	}

	private static int run(List<String> cmd) {
		try {
			return new ProcessBuilder(cmd).redirectErrorStream(true)
					.redirectInput(new File("/dev/null"))
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		} catch (Exception e) {
			return 1;
		}
	}
}
