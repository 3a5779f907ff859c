/*
 * Opens the protagonist-name InputDialog prefilled with mainName; inputMainName posts it with
 * runOnUiThread.
 */
package jp.gr.light;

class InputDialogRunnable implements Runnable {
	final MalieActivity activity;
				
	InputDialogRunnable(MalieActivity parent) {
		activity = parent;
	}
	
	@Override
	public void run() {
		MalieActivity.InputDialog.show(activity,"主人公の名前を入力して下さい","５文字以内で入力して下さい",activity.mainName);
	}

}
