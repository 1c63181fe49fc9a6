package com.mivorio.dev622020.app1024791;

final class Audio586004$16 implements Downloader.DownloadListener {
	final Audio586004 owner;
	final AudioItem audioItem;

	Audio586004$16(Audio586004 activity, AudioItem item) {
		owner = activity;
		audioItem = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		Audio586004.access$2900(owner, audioItem, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message; any other code is dropped.
		if ((code == -3) || (code == -1)) {
			owner.errorMessage = message;
		}
	}
}
