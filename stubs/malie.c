/* スタンドイン: ネイティブエンジン libmalie は再構築しない。
   System.loadLibrary("malie") が読み込めるだけの空のライブラリ。 */
int malie_stand_in;
