/*
 * Shows a full-screen web ad as a single shared view, driven by a fixed chain of steps. initialize
 * reads the ad's settings and starts a background download of a background image and a
 * close-button image. On success, _imageHandler calls requestBarSizes, which reports result 900,
 * measures the status and title bars on the view's queue and passes them to _sizeHandler.
 * _sizeHandler sizes the root layout, may lock the Activity's orientation and calls showContent,
 * which builds the rotated frame, the WebView and the close button behind a scale-in animation.
 * Download failures go to _errorHandler, which reports result 901 or shows
 * WidgetErrDialogFragment. close reports 903 and plays a shrink animation, then reset tears down
 * the views, restores the orientation and drops the shared instance.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.IOException;

import jp.synotia.sdk.internal.net.HttpResponse;
import jp.synotia.sdk.internal.util.BitmapScaler;
import jp.synotia.sdk.internal.util.Logger;
import jp.synotia.sdk.internal.util.ThreadPool;

/**
 * フルスクリーン広告の LinearLayout を継承した表示クラスです。
 */
class NoahWidgetFullScreenView extends LinearLayout {
	/**
	 * エラーメッセージのキーを指定します。
	 */
	private static String ERROR_KEY = "err_message";

	/**
	 * The one shared view. getInstance creates it on first use and reset sets it back to null, so
	 * the view keeps only the context passed to the first getInstance call after a reset.
	 */
	private static NoahWidgetFullScreenView _instance = null;
	/**
	 * Usable screen size in pixels, along with _screen_height. _sizeHandler sets it after
	 * subtracting the status and title bars, and reset zeroes it.
	 */
	private float _screen_width = 0.0f;
	private float _screen_height = 0.0f;
	/**
	 * Size of the ad in pixels, set by applyRotation through setWidgetSize. showContent then uses
	 * it to size the WebView frame and the close-button layer, and applyRotation uses it to scale
	 * the background bitmap, so applyRotation must run before those steps.
	 */
	private float _widget_width = 0.0f;
	private float _widget_height = 0.0f;

	/**
	 * タイトルバーの高さを取得します。
	 */
	private int _title_bar_height = 0;

	/**
	 * ステータスバーの高さを取得します。
	 */
	private int _status_bar_height = 0;

	/**
	 * ウィジェットのURLを指定します。
	 */
	private String _widget_url = null;

	/**
	 * 背景画像（黒い半透明のフレームの部分）を指定します。
	 */
	private Bitmap _back_bitmap = null;

	/**
	 * 閉じるボタンの画像を指定します。
	 */
	private Bitmap _close_bitmap = null;

	/**
	 * 背景画像のURLです。
	 */
	private String _back_img_url = null;

	/**
	 * 閉じるボタンの画像のURLです。
	 */
	private String _close_img_url = null;

	/**
	 * 広告の回転方向を指定します。
	 */
	private int _orientation = -1;

	/**
	 * 画像のダウンロードを開始したか判断します。
	 */
	private boolean _img_loading = false;

	/**
	 * 閉じるアニメーション中か判断します。
	 */
	private boolean _is_closing = false;

	/**
	 * 背景色を指定します。
	 */
	private String _bg_color = "#CC000000";

	/**
	 * エラーが発生したか判断します。
	 */
	private boolean _has_error = false;

	/**
	 * 表示アニメーションが完了した後に true になります。
	 */
	private boolean _is_shown = false;

	/**
	 * 広告の表示結果メッセージを指定します。
	 */
	private Message _result_msg = null; // 結果通知用

	/**
	 * 結果通知用のハンドラです。
	 */
	private Noah.NoahResultHandler _result_handler = null;

	/**
	 * レイアウト時に onResume をコールすることを指定しています。
	 */
	private boolean _need_resume = false;

	/**
	 * onGlobalLayout のコールバックを受け取るリスナです。
	 */
	private ViewTreeObserver.OnGlobalLayoutListener _global_layout_listener = null;

	/**
	 * 表示タイプを設定しています。
	 */
	private int _display_mode = 0;

	/**
	 * コンテキストです。
	 */
	private Context _ctx = null;

	/**
	 * 閉じるボタンを設定しているレイアウトです。
	 */
	private FrameLayout _close_frame = null;

	/**
	 * ウェブビューを設定しているレイアウトです。
	 */
	private FrameLayout _translate_frame = null;

	/**
	 * ウェブビューです。
	 */
	private WebView _web_view = null;

	/**
	 * 中央に配置するレイアウトです。
	 */
	private RelativeLayout _center_layout = null;

	/**
	 * フルスクリーンビューのルートレイアウトです。
	 */
	private LinearLayout _root_layout = null;

	/**
	 * ロック前の表示方向を記録するための変数です。
	 */
	private int _last_orientation = -99;

	/**
	 * フルスクリーンのページ遷移中判定用変数です。
	 */
	private boolean _is_page_loading = false;

	/**
	 * フルスクリーンのwebviewにリクエストされるURLです。
	 */
	private String _requested_url = "";

	/**
	 * ステータスバーとタイトルバーのサイズを受け取り、ルートレイアウトのサイズを設定してウィジェットを表示するハンドラです。
	 */
	private Handler _sizeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the looper of the thread that constructed this view, because the Handler is
			// built with no arguments. The bundle comes from the runnable posted in
			// requestBarSizes.
			Bundle data = msg.getData();
			_status_bar_height = data.getInt("statusBarHeight");
			_title_bar_height = data.getInt("titleBarHeight");
			float lWidth;
			float lHeight;
			// 動作UI環境
			if (_ctx instanceof Activity && _display_mode == 1) {
				// 縦横サイズ取得
				View view = ((Activity) _ctx).getWindow().getDecorView();
				// In display mode 1 with an Activity, the decor view's current size is used. Any
				// other mode, or a non-Activity context, uses the display metrics.
				lWidth = view.getWidth();
				lHeight = view.getHeight();
			} else {
				DisplayMetrics metrix = _ctx.getResources().getDisplayMetrics();
				lWidth = metrix.widthPixels;
				lHeight = metrix.heightPixels;
			}
			// ステータスバーとタイトルバーの高さを差し引く
			int width = (int) lWidth;
			// Example: a 1080 x 1920 display with a 72 px status bar and no title bar gives a root
			// layout of 1080 x 1848. For a non-Activity context both bar heights are 0, so the
			// full display size is kept.
			int height = (int) lHeight - _status_bar_height - _title_bar_height;
			_screen_width = width;
			_screen_height = height;
			// セットしたサイズから新レイアウト設定
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(width, height);
			lParams.gravity = Gravity.CENTER;
			// applyRotation later reads this width and height and casts these params to
			// MarginLayoutParams, so they must be set before showContent runs.
			_root_layout.setLayoutParams(lParams);
			// Locking before showContent keeps the screen from turning while the rotation computed
			// in applyRotation is in use. lockOrientation does nothing outside display mode 0 or
			// without an Activity.
			lockOrientation();
			showContent();
		}
	};

	/**
	 * バックグラウンドでダウンロードした画像をハンドリングするためのハンドラです。
	 */
	private Handler _imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both bitmaps arrive together from loadImages, and only when both downloads decoded;
			// the error path never reaches this handler.
			_back_bitmap = (Bitmap) msg.getData().get("backgroundBitMap");
			_close_bitmap = (Bitmap) msg.getData().get("closeBitMap");
			// Continues the show sequence. The bitmaps must be stored first because applyRotation
			// and showContent scale them.
			requestBarSizes();
		}
	};

	/**
	 * バックグラウンドで画像のロードのエラーを処理するためのハンドラです。
	 */
	private Handler _errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Activityスコープ以外のエラーの場合、ここでダイアログ表示は出来ないため、エラーの結果を直接送信する
			if (!(_ctx instanceof Activity))
			{
				// Without an Activity there is no fragment manager to show a dialog, so result 901
				// is sent at once. sendResult only fills _result_msg, and a new result handler
				// sends it.
				sendResult(901);
				new Noah.NoahResultHandler().sendMessage(_result_msg);
				reset();
				return;
			}

			// Marks the error so that pauseWebView no longer pauses anything for this instance.
			_has_error = true;
			Logger.debug(msg.getData().getString(ERROR_KEY));
			// The dialog's OK button sends result 901 itself. reset runs right after show, so the
			// view is torn down without waiting for the user's answer.
			WidgetErrDialogFragment dialog = new WidgetErrDialogFragment();
			dialog.show(((Activity) _ctx).getFragmentManager(), "");
			reset();
		}
	};

	/**
	 * 明示的なインスタンス生成を制限します。
	 */
	private NoahWidgetFullScreenView(Context context) {
		// A null attribute set builds the view purely from code. The context is also kept in _ctx,
		// which the later steps read and reset clears.
		super(context, null);
		_ctx = context;
	}

	/**
	 * シングルトンのインスタンスを返します。
	 */
	public static NoahWidgetFullScreenView getInstance(Context context) {
		// A later call with a different context returns the existing view and ignores the new
		// context until reset clears _instance.
		if (_instance == null) {
			_instance = new NoahWidgetFullScreenView(context);
		}
		return _instance;
	}

	/**
	 * 初期化
	 * 
	 * @param platform_specific
	 * @return
	 */
	protected NoahWidgetFullScreenView initialize(Bundle platform_specific) {
		// _ctx is null only after reset has run on this instance. Returning null keeps anything
		// from being built on a torn-down view.
		if (_ctx == null) {
			return null;
		}
		// Values 0–3 pick a fixed quarter-turn and 6 follows the current screen. -1 or any other
		// value goes to applyRotation's default branch.
		_orientation = platform_specific.getInt("orientation", -1);
		_bg_color = platform_specific.getString("background_color");
		_widget_url = platform_specific.getString("widget_url");
		_back_img_url = platform_specific.getString("back_image_url");
		_close_img_url = platform_specific.getString("close_image_url");

		// 動作UI環境
		if (_ctx instanceof Activity) {
			// Recorded so restoreOrientation can put back the Activity's requested orientation
			// after lockOrientation has overridden it. For any other context the -99 sentinel
			// stays and restoring is skipped.
			_last_orientation = ((Activity) _ctx).getRequestedOrientation();	// 現在の表示方向を取得
		}
		// Display mode 1 sizes the ad from the Activity's decor view. Any mode other than 0 also
		// skips locking and restoring the orientation.
		_display_mode = NoahApiClient.getInstance(_ctx).getDisplayMode();

		// ルートレイアウトの生成
		_root_layout = new LinearLayout(_ctx);
		// Returning true consumes every touch on the dimmed area, so taps outside the ad never
		// reach the views underneath.
		_root_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				return true;
			}
		});
		addView(_root_layout);

		// 背景画像のダウンロード
		loadImages();

		// The images are still downloading when this returns; nothing is shown until _imageHandler
		// fires.
		return this;
	}

	/**
	 * ウィジェットの表示を行います。
	 */
	private void showContent() {
		// 背景色の指定（透明度は204固定）
		try {
			// The alpha in the configured color is discarded and replaced with 204 (0xCC). For
			// example, "#FF336699" becomes argb(204, 0x33, 0x66, 0x99). A string that parseColor
			// rejects falls back to black at the same alpha.
			int color = Color.parseColor(_bg_color);
			_root_layout.setBackgroundColor(Color.argb(204, Color.red(color), Color.green(color), Color.blue(color)));
		} catch (IllegalArgumentException e) {
			_root_layout.setBackgroundColor(Color.argb(204, 0, 0, 0));
		}

		// 表示方向を指定
		applyRotation(_orientation, _root_layout);

		// 表示倍数の取得
		DisplayMetrics metrix = _ctx.getResources().getDisplayMetrics();

		// 表示アニメーションの設定
		ScaleAnimation animation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// _center_layout exists only because applyRotation has just built it. The listener reveals
		// the layout when the scale-in starts, and shows the WebView only once the animation has
		// ended and _is_shown is true.
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
				_center_layout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
				_is_shown = true;
				showWebView(); // アニメーションが完了した後にwebviewを表示
			}
		});
		animation.setStartOffset(0);
		// Scales from half size to full size about the layout's centre over 200 ms, slowing toward
		// the end.
		animation.setDuration(200);
		animation.setInterpolator(new DecelerateInterpolator());

		// 表示アニメーションの実行
		_center_layout.startAnimation(animation);

		// ウェブビューを作成
		_web_view = new WebView(_ctx);
		// NoahWebViewClient tracks page loads for the touch blocking below. It hands URLs that
		// UrlRouter accepts to UrlRouter instead of loading them in this WebView.
		_web_view.setWebViewClient(new NoahWebViewClient()); // フルスクリーン用ウェブビュークライアントを指定
		_web_view.getSettings().setLoadWithOverviewMode(true);
		_web_view.getSettings().setUseWideViewPort(true);
		// The transparent background lets the background image behind the WebView in the same
		// frame show through.
		_web_view.setBackgroundColor(0x00000000);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// Below API 19 the WebView is drawn with a software layer; from API 19 on the default
			// layer type is kept.
			_web_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		_web_view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// JavaScriptの有効化
		_web_view.getSettings().setJavaScriptEnabled(true);

		// Loading starts before the WebView has a parent; it is added to its frame further down.
		_web_view.loadUrl(_widget_url);
		_web_view.setFocusableInTouchMode(true);
		_web_view.requestFocus();

		// ハードウェア戻るボタンによる動作を設定
		_web_view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The back key first walks the WebView's history and closes the ad when there is
				// none. resetPageState clears that history whenever the last started page
				// finishes, which limits how far back can go.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (_web_view != null && _web_view.canGoBack()) {
						_web_view.goBack();
					} else {
						close();
					}
					return true;
				}
				return false;
			}
		});

		// タッチイベントのハンドラー指定
		_web_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 2点目以上のタッチとページ遷移中のタッチをキャンセル
				return event.getPointerId(event.getActionIndex()) > 0 || _is_page_loading;
			}
		});

		// レイヤー制御のためレイアウト設定済みフレームを生成して指定のレイアウトを設定
		FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// _widget_width and _widget_height come from applyRotation, which ran at the top of this
		// method.
		frameLayout.width = (int) _widget_width;
		frameLayout.height = (int) _widget_height;

		// フレームを生成してそこにウェブビューを貼り付け
		FrameLayout web_view_frame = new FrameLayout(_ctx);
		// The WebView frame is added after the background image, so it is drawn above it inside
		// _translate_frame.
		_translate_frame.addView(web_view_frame, frameLayout);
		web_view_frame.addView(_web_view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// レイアウトの変更を待って、ウェブビューのonResumeをコールする
		_global_layout_listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// _need_resume is set only by pauseWebView. The first layout pass after that
				// resumes the WebView and its timers once, then clears the flag.
				if (_need_resume) {
					if (_web_view != null) {
						_web_view.onResume();
						_web_view.resumeTimers();
					}
					_need_resume = false;
				}
			}
		};
		_web_view.getViewTreeObserver().addOnGlobalLayoutListener(_global_layout_listener);

		// 閉じるボタン設定
		ImageView closeView = new ImageView(_ctx);
		Bitmap bitmap = _close_bitmap;
		// 32 dp converted to pixels: at a density of 3.0 the button is 96 x 96 px.
		final int closeButtonSize = (int) (32 * metrix.density); // サイズは32x32に統一
		bitmap = BitmapScaler.scale(bitmap, closeButtonSize, closeButtonSize);
		closeView.setImageBitmap(bitmap);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		// クローズボタンのレイヤー定義
		if (_close_frame == null) {
			_close_frame = new FrameLayout(_ctx);
		}
		FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams((int) _widget_width, (int) _widget_height, Gravity.CENTER);
		// Added last, so the close-button layer sits above the WebView and the background. It has
		// the ad's size and centre, so the button, with only a right gravity, lands at the ad's
		// top-right corner rather than the screen's.
		_translate_frame.addView(_close_frame, frame);

		FrameLayout.LayoutParams close = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT);
		_close_frame.addView(closeView, close);
	}

	/**
	 * 広告バナーの閉じるアニメーションを表示します。
	 */
	private void animateClose() {
		// The back key and the close button can both lead here. This flag turns a second animation
		// into a no-op until reset clears it.
		if (_is_closing) { return; } // 二度動作しないように

		_is_closing = true;

		// 閉じるアニメーションの設定
		ScaleAnimation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
				// _result_msg was filled by sendResult(903) in close and is queued here before
				// reset nulls the field. A handler is created if none exists yet.
				if (_result_handler == null) {
					_result_handler = new Noah.NoahResultHandler();
				}
				_result_handler.sendMessage(_result_msg);
				reset();
			}
		});
		animation.setStartOffset(0);	// 位置を戻す
		animation.setDuration(200); 	// ミリ秒
		// fillAfter keeps the ad at zero scale between the end of the animation and reset removing
		// the views.
		animation.setFillAfter(true);	// アニメーションしたままの表示

		// アニメーション開始
		_center_layout.startAnimation(animation);
	}

	/**
	 * フィールドの参照を cleanup します。
	 */
	protected void reset() {
		// Puts the sizes, URLs, bitmaps and most flags back to their starting values so none carry
		// over to the next ad.
		_widget_url = null;
		_back_bitmap = null;
		_close_bitmap = null;
		_back_img_url = null;
		_close_img_url = null;
		_orientation = -1;
		_img_loading = false;
		_is_closing = false;
		_bg_color = "#CC000000";
		_is_shown = false;
		_result_msg = null;
		_result_handler = null;
		_widget_width = 0.0f;
		_widget_height = 0.0f;
		_screen_width = 0.0f;
		_screen_height = 0.0f;
		_need_resume = false;
		_title_bar_height = 0;
		_status_bar_height = 0;
		if (_web_view != null) {
			// ウェブビューの設定解除
			if (_global_layout_listener != null) {
				// リスナーの設定解除
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					// removeOnGlobalLayoutListener exists only from API 16, so older versions use
					// the older name for the same removal.
					_web_view.getViewTreeObserver().removeGlobalOnLayoutListener(_global_layout_listener);
				} else {
					_web_view.getViewTreeObserver().removeOnGlobalLayoutListener(_global_layout_listener);
				}
				_global_layout_listener = null;
			}
			// The WebView is stopped, emptied and destroyed in that order, then dropped, so it
			// does not keep loading after the ad closes.
			_web_view.stopLoading();
			_web_view.removeAllViews();
			_web_view.destroy();
			_web_view = null;
		}
		if (_close_frame != null) {
			_close_frame.removeAllViews();
			_close_frame = null;
		}
		if (_translate_frame != null) {
			_translate_frame.removeAllViews();
			_translate_frame = null;
		}
		if (_center_layout != null) {
			_center_layout.removeAllViews();
			_center_layout = null;
		}
		if (_root_layout != null) {
			_root_layout.removeAllViews();
			_root_layout = null;
		}
		// Removes the root layout from this view; the inner layouts were already emptied above.
		removeAllViews();

		// Detaches this view from whatever container it was added to, if any.
		ViewGroup vg = (ViewGroup) this.getParent();
		if (vg != null) {
			vg.removeView(this);
		}

		// 向きの回復
		restoreOrientation();

		// シングルトンの参照破棄
		_instance = null;
		// restoreOrientation above still needs _ctx, so the context is cleared only after it. A
		// later getInstance call builds a new view with the new context.
		_ctx = null;
		// Only a request for garbage collection; the runtime may ignore it.
		System.gc();
	}

	/**
	 * 端末の回転を元の設定に戻します。
	 */
	private void restoreOrientation() {
		// ロック前の方向に戻す
		if (!(_ctx instanceof Activity) || 
			_last_orientation == -99 || _display_mode != 0)	// ロックが必要なかった場合は何もしない
		{
			// Nothing was locked in these cases. lockOrientation acts only for an Activity in
			// display mode 0, and -99 means initialize never recorded an orientation.
			return;
		}
		Activity act = (Activity) _ctx;
		if (_last_orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			// UNSPECIFIED is not set back as is; the sensor-driven orientation is requested
			// instead.
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			return;
		}
		// Each listed constant is requested again unchanged. A value not listed here or in the API
		// 18 block below leaves the locked orientation in place.
		switch (_last_orientation) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_USER:
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_BEHIND:
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_NOSENSOR:
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			break;
		default:
			break;
		}
		// These four constants are handled only from API 18 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			switch (_last_orientation) {
			case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_FULL_USER:
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_LOCKED:
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * フルスクリーンを閉じるための閉じるアニメーションを実行する関数
	 */
	private void close() {
		// クライアント側に広告の表示結果を通知
		sendResult(903);

		animateClose(); // 閉じるアニメーションの実行
	}

	/**
	 * 広告の表示結果を送信します。
	 * 
	 * @param result 広告の表示結果です。
	 */
	private void sendResult(int result) {
		// Only builds the message. It is sent later by animateClose or, for errors without an
		// Activity, by _errorHandler. The shape — what 15, a result code and an empty link —
		// matches the message the error dialog sends.
		_result_msg = new Message();
		_result_msg.what = 15;
		Bundle data = new Bundle();
		data.putInt("result", result);
		data.putString("link", "");
		_result_msg.setData(data);
		Noah.getInstance();
	}

	/**
	 * ウェブビューを表示します。
	 */
	private void showWebView() {
		// onAnimationEnd sets _is_shown just before calling this, so the WebView is made visible
		// only after the scale-in has finished.
		if (_is_shown) {
			_web_view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 表示開始を通知し、ステータスバーとタイトルバーの高さを取得してサイズ用ハンドラに送信します。
	 */
	private void requestBarSizes() {
		// Result 900 is sent as soon as both images are ready, before the root layout is sized.
		// Unlike the other result messages it carries no link.
		Message presentedMsg = new Message();
		presentedMsg.what = 15;
		Bundle data = new Bundle();
		data.putInt("result", 900);
		presentedMsg.setData(data);
		if (_result_handler == null) {
			_result_handler = new Noah.NoahResultHandler();
		}
		_result_handler.sendMessage(presentedMsg);
		final Handler handler = _sizeHandler;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				int titleBarHeight = 0;
				int statusBarHeight = 0;
				Window win = null;
				Rect rect = new Rect();
				if (_ctx instanceof Activity) {
					win = ((Activity) _ctx).getWindow();
					win.getDecorView().getWindowVisibleDisplayFrame(rect);
					// The visible frame's top is taken as the status bar height, and the content
					// view's top minus that as the title bar. Example: a frame top of 72 and a
					// content top of 240 give a title bar of 168. A negative difference is clamped
					// to 0.
					statusBarHeight = rect.top;
					int contenttop = win.findViewById(Window.ID_ANDROID_CONTENT).getTop();
					titleBarHeight = contenttop - statusBarHeight;
					if (titleBarHeight < 0) {
						titleBarHeight = 0;
					}
				}
				// bundleをメッセージに入れて送る
				final Message barMsg = new Message();
				Bundle barBundle = new Bundle();
				barBundle.putInt("titleBarHeight", titleBarHeight);
				barBundle.putInt("statusBarHeight", statusBarHeight);
				barMsg.setData(barBundle);
				handler.sendMessage(barMsg);
			}
		};
		// Posting to the root layout defers the measurement behind the messages already queued for
		// the UI thread. A non-Activity context reports 0 for both bars.
		_root_layout.post(r);
	}

	/**
	 * ページ遷移時に変更をクリアするための関数
	 */
	private void resetPageState() {
		// Called when the last started page finishes. Clearing history keeps back navigation from
		// returning to earlier pages, and clearing the flag lets touches reach the page again.
		if (_web_view != null) {
			_web_view.clearHistory();
		}
		_is_page_loading = false;
	}

	/**
	 * 画像をダウンロードするスレッドを開始しています。
	 */
	private void loadImages() {
		// Prevents a second download while one is running; reset clears the flag.
		if (!_img_loading) {
			_img_loading = true;
			// Fields are copied into finals so the worker thread uses the values from submit time,
			// even if reset clears the fields meanwhile.
			final Handler errorHandler = _errorHandler;
			final Context ctx = _ctx;
			final String backImageUrl = _back_img_url;
			final String closeImageUrl = _close_img_url;
			final Handler imageHandler = _imageHandler;
			ThreadPool.getExecutor().submit(new Runnable() {
				@Override
				public void run() {
					Bundle data = new Bundle();
					Message msg = new Message();
					HttpResponse res = null;
					NoahApiClient client = NoahApiClient.getInstance(ctx);
					try {
						// 背景画像のダウンロード
						res = NoahApiClient.download(client.getHttpClient(), backImageUrl);
						// Any status other than 200 stops the chain before the close image is
						// fetched.
						if (res.getStatusCode() != 200) {
							data.putString(ERROR_KEY, "HTTP REQUEST FAILED: " + res.getStatusCode());
							msg.setData(data);
							errorHandler.sendMessage(msg);
							return;
						}
						BufferedInputStream bis1 = new BufferedInputStream(res
								.getInputStream());
						Bitmap backgroundBitMap = BitmapFactory
								.decodeStream(bis1);
						if (backgroundBitMap != null) {
							// 閉じるボタン画像のダウンロード
							res.close();
							res = NoahApiClient.download(client.getHttpClient(), closeImageUrl);
							if (res.getStatusCode() != 200) {
								data.putString(ERROR_KEY, "HTTP REQUEST FAILED: "
										+ res.getStatusCode());
								msg.setData(data);
								errorHandler.sendMessage(msg);
								return;
							}
							BufferedInputStream bis2 = new BufferedInputStream(res.getInputStream());
							Bitmap closeBitMap = BitmapFactory.decodeStream(bis2);
							// Both images must decode; only then are they sent together to
							// _imageHandler.
							if (closeBitMap == null) {
								data.putString(ERROR_KEY,
										"could not get close image from Noah server.");
								msg.setData(data);
								errorHandler.sendMessage(msg);
								return;
							}
							data.putParcelable("backgroundBitMap", backgroundBitMap);
							data.putParcelable("closeBitMap", closeBitMap);
							msg.setData(data);
							imageHandler.sendMessage(msg);
						} else {
							data.putString(ERROR_KEY, "could not get background image from Noah server.");
							msg.setData(data);
							errorHandler.sendMessage(msg);
						}
					} catch (IOException e) {
						// The exception message goes to the error handler, which logs it when an
						// Activity is present.
						data.putString(ERROR_KEY, e.getMessage());
						msg.setData(data);
						errorHandler.sendMessage(msg);
					} finally {
						if (res != null)
							res.close();
					}
				}
			});
		}
	}

	/**
	 * ウィジェットのサイズを設定します。
	 * 
	 * @param width ウィジェットの幅です。
	 * @param height ウィジェットの高さです。
	 */
	private void setWidgetSize(int width, int height) {
		_widget_width = width;
		_widget_height = height;
	}

	/**
	 * 現在の画面の回転を返します。
	 * 
	 * @return 画面の回転（90度単位、0〜3）です。
	 */
	private int getDisplayRotation() {
		// 端末の回転
		int degree = ((WindowManager) _ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		// 現在の表示方向　（縦画面か横画面か）
		int dispOrientation = _ctx.getResources().getConfiguration().orientation;

		// Combines the display's rotation with the current configuration into a quarter-turn count
		// from 0 to 3. Example: ROTATION_90 gives 1 in landscape and 2 in portrait; ROTATION_0
		// with a landscape configuration gives 1.
		int rotation;
		switch (degree) {
		case Surface.ROTATION_90:
			rotation = dispOrientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 2;
			break;
		case Surface.ROTATION_180:
			rotation = dispOrientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
			break;
		case Surface.ROTATION_270:
			rotation = dispOrientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 0;
			break;
		default:
			rotation = dispOrientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
			break;
		}
		return rotation;
	}

	/**
	 * アプリの回転を停止します。
	 */
	private void lockOrientation() {
		// Locks only for an Activity in display mode 0, the same conditions restoreOrientation
		// checks before undoing it.
		if (!(_ctx instanceof Activity) || _display_mode != 0)
		{
			return;
		}

		// 端末の表示角度ロック
		int setOrientation;

		// Same mapping as getLockedOrientation: 1 is landscape, 2 reverse portrait, 3 reverse
		// landscape, anything else portrait.
		switch (getDisplayRotation()) {
		case 1:
			setOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		case 2:
			setOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
		case 3:
			setOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		default:
			setOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		}

		((Activity) _ctx).setRequestedOrientation(setOrientation);
	}

	/**
	 * ウィジェットの向きを変更するための処理
	 */
	private void applyRotation(int orientation, LinearLayout root_view) {
		// 端末の回転から表示角度を決める
		int degree;
		// Starts by undoing the screen's own turn: each quarter-turn from getDisplayRotation
		// subtracts 90 degrees.
		switch (getDisplayRotation()) {
		case 1:
			degree = -90;
			break;
		case 2:
			degree = -180;
			break;
		case 3:
			degree = -270;
			break;
		default:
			degree = 0;
			break;
		}

		ViewGroup.MarginLayoutParams margin = null;
		ViewGroup.LayoutParams lparam = null;
		int w = 0, h = 0;

		// 現在の表示方向
		int current = _ctx.getResources().getConfiguration().orientation;
		// These sizes were set by _sizeHandler. The cases below keep or swap them so the ad is
		// laid out in its own orientation before being rotated.
		int prev_w = _root_layout.getLayoutParams().width;
		int prev_h = _root_layout.getLayoutParams().height;
		switch (orientation) {
		case 0: // 0度
			root_view.setRotation(degree);
			if (current == Configuration.ORIENTATION_PORTRAIT) {
				h = prev_h;
				w = prev_w;
			} else {
				h = prev_w;
				w = prev_h;
			}
			break;
		case 1: // 90度
			degree += 90;
			// Example: orientation 1 on a portrait screen at rotation 0 gives degree 90. For a
			// 1080 x 1848 root this yields w = 1848 and h = 1080.
			if (current == Configuration.ORIENTATION_PORTRAIT) {
				h = prev_w;
				w = prev_h;
			} else {
				h = prev_h;
				w = prev_w;
			}
			break;
		case 2: // 180度
			degree += 180;
			if (current == Configuration.ORIENTATION_PORTRAIT) {
				h = prev_h;
				w = prev_w;
			} else {
				h = prev_w;
				w = prev_h;
			}
			break;
		case 3: // 270度
			degree += 270;
			if (current == Configuration.ORIENTATION_PORTRAIT) {
				h = prev_w;
				w = prev_h;
			} else {
				h = prev_h;
				w = prev_w;
			}
			break;
		case 6: // 画面の向きに合わせる
			// Maps the current display rotation to a value from 0 to 3, so the recursive call
			// takes a fixed case and does not recurse again. Returning afterward keeps the layouts
			// from being built twice.
			orientation = mapOrientation(getLockedOrientation()); // 再帰
			applyRotation(orientation, root_view);
			return; // 再帰コールの場合は何も処理しないようにする
		default:
			// Covers any other orientation value, including the default -1. Portrait keeps the
			// size, while landscape adds a quarter-turn and swaps the width and height.
			switch (_ctx.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				root_view.setRotation(degree);
				h = prev_h;
				w = prev_w;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				degree += 90;
				h = prev_w;
				w = prev_h;
			}
			break;
		}
		setWidgetSize(w, h);
		// Only a swap of both dimensions counts as a change. The cast holds because the root
		// layout's params come from _sizeHandler as LinearLayout params.
		boolean changedSize = h != prev_h && w != prev_w;
		if (changedSize) {
			// サイズチェンジした場合、レイアウトの調整を行う
			margin = (ViewGroup.MarginLayoutParams) root_view.getLayoutParams();
			// Centres the rotated layout. Continuing the example, 1080/2 - 1848/2 = -384, and
			// since w equals prev_h, both side margins become -384.
			int margin_val = h / 2 - w / 2;
			if (w == prev_h) {
				margin.setMargins(margin_val, 0, margin_val, 0);
			} else {
				margin.setMargins(margin_val, 0, 0, 0);
			}
		}

		// The rotation turns the view about its centre by default, after its width and height have
		// been set to the ad's own orientation.
		root_view.setRotation(degree);
		lparam = root_view.getLayoutParams();
		lparam.width = w;
		lparam.height = h;

		// 中央に配置するレイアウトの作成
		_center_layout = new RelativeLayout(_ctx);
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT); //中央に配置
		_center_layout.setLayoutParams(relativeParams);
		_root_layout.addView(_center_layout);

		// サイズ変更用レイヤーの設定
		if (_translate_frame == null) {
			_translate_frame = new FrameLayout(_ctx);
		}
		FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(lparam.width, lparam.height, Gravity.CENTER);
		_center_layout.addView(_translate_frame, frame);

		// バックグラウンドイメージ設定
		ImageView backgroundView = new ImageView(_ctx);
		backgroundView.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		Bitmap bitmap = _back_bitmap;
		// The background is scaled to the widget size computed above and is sized by its bitmap
		// inside the frame.
		bitmap = BitmapScaler.scale(bitmap, _widget_width, _widget_height);
		backgroundView.setImageBitmap(bitmap);
		lparam = backgroundView.getLayoutParams();
		_translate_frame.addView(
				backgroundView,
				new FrameLayout.LayoutParams(lparam.width, lparam.height, Gravity.CENTER));
	}

	/**
	 * Activity の orientation をウィジェットの回転方向にマッピングする関数です
	 * @param orientation ActivityInfo.SCREEN_ORIENTATION_* の定数値です。
	 * @return ウィジェットの回転方向です。
	 */
	private int mapOrientation(int orientation) {
		// The inverse of getLockedOrientation, so applying it to that method's result gives back
		// getDisplayRotation's value. Any other constant maps to 0.
		switch (orientation) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			return 1;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			return 3;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * 現在の画面の回転に対応する Activity の orientation を選択するための関数です
	 * @return ActivityInfo.SCREEN_ORIENTATION_* の定数値です。
	 */
	private int getLockedOrientation() {
		int lock_status;
		// Used only by applyRotation's case 6.
		switch (getDisplayRotation()) {
		case 1:
			lock_status = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		case 2:
			lock_status = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
		case 3:
			lock_status = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		default:
			lock_status = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		}
		return lock_status;
	}

	/**
	 * エラーが発生していなければウェブビューを一時停止し、次のレイアウト時に再開させます。
	 */
	protected void pauseWebView() {
		// After an error nothing is paused. Setting _need_resume lets the global layout listener
		// from showContent resume the WebView and its timers on the next layout pass.
		if (!_has_error && _web_view != null) {
			_need_resume = true;
			_web_view.onPause();
		}
	}

	/**
	 * フルスクリーンのウェブビュークライアントの定義クラスです。
	 */
	private class NoahWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.log(false, "WebView.shouldOverrideUrlLoading:" + url);
			// The flag is set before the close check, so a navigation attempted during the close
			// animation leaves touches blocked until reset.
			_is_page_loading = true;
			if (_is_closing) {
				// Returning true means the WebView does not load the URL, so no navigation happens
				// while closing.
				return true;
			}
			// URLs that UrlRouter can handle are opened by it rather than by the WebView. The
			// loading flag is cleared because no page load follows. Returning false lets the
			// WebView load the URL itself.
			if (UrlRouter.canHandle(url)) {
				_is_page_loading = false;
				if (_ctx instanceof Activity) {
					UrlRouter.open(url, (Activity) _ctx);
				} else {
					UrlRouter.open(url, _ctx);
				}
				return true;
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			_is_page_loading = true;
			// Recorded so onPageFinished can tell the page last started apart from earlier ones.
			_requested_url = url;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// A finish for any other URL leaves the loading flag and the history untouched.
			if (_requested_url.equals(url)) {
				resetPageState();
			}
		}
	}

	/**
	 * エラーダイアログを表示するためのフラグメントクラスです
	 */
	public static class WidgetErrDialogFragment extends DialogFragment {
		/**
		 * The fragment is a public static nested class so the framework can recreate it through
		 * its no-argument constructor.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Resource IDs are looked up by name in the host app's package at run time, so the app
			// must define these three strings.
			Resources rs = getResources();
			// 必要なリソースの値を読み出しておきます。
			int errTitle = rs.getIdentifier(
					"jp_synotia_sdk_widget_err_title", "string",
					getActivity().getPackageName());
			int errMessage = rs.getIdentifier(
					"jp_synotia_sdk_widget_err_message", "string",
					getActivity().getPackageName());
			int okButtonMessage = rs.getIdentifier(
					"jp_synotia_sdk_widget_err_ok_button", "string",
					getActivity().getPackageName());

			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setTitle(errTitle)
					.setMessage(errMessage)
					.setPositiveButton(okButtonMessage,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// OKボタン押下でエラーの結果を送信
									Message msg = new Message();
									// OK sends result 901 through a new result handler; the
									// full-screen view was already reset when the dialog was
									// shown.
									msg.what = 15;
									Bundle data = new Bundle();
									data.putInt("result", 901);
									data.putString("link", "");
									msg.setData(data);
									new Noah.NoahResultHandler().sendMessage(msg);
								}
							});
			return builder.create();
		}
	}
}
