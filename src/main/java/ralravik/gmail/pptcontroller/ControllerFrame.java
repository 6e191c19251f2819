/*
 * A full-screen FrameLayout that turns touch gestures into paging commands for a CommandServer.
 * dispatchTouchEvent records the down point. On the up event it picks the axis with the larger
 * movement and compares that movement with a fifth of the view's size. Leftward or upward swipes
 * send NEXT, and rightward or downward swipes send PREVIOUS, each with a 100 ms vibration and only
 * while a client is connected. setServer must be called before any swipe, because the send methods
 * use the server without checking it.
 */
package ralravik.gmail.pptcontroller;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * 控制器的外框。此ViewGroup实现了对滑动手势的监听。在控制页面中，整个页面就是这个ControllerFrame.
 */
public class ControllerFrame extends FrameLayout {
	private CommandServer server = null;
	private Vibrator vibrator = null;
	private float downX = -1, downY = -1, upX = -1, upY = -1;
	private long lastEventTime = -1, eventTime = -1;

	public ControllerFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 获取系统服务——震动器
		this.vibrator = (Vibrator) getContext().getSystemService(
				Context.VIBRATOR_SERVICE);
	}

	/** 当监测到一个向右的水平滑动时调用，其中包含具体逻辑。 */
	private void sendPreviousOnHorizontalSwipe() {
		if (this.server.isClientConnected()) {
			vibrator.vibrate(100);
			this.server.sendCommand("PREVIOUS");
		}
	}

	/** 当监测到一个向左的水平滑动时调用，其中包含具体逻辑。 */
	private void sendNextOnHorizontalSwipe() {
		if (this.server.isClientConnected()) {
			vibrator.vibrate(100);
			this.server.sendCommand("NEXT");
		}
	}

	/** 当监测到一个向下的垂直滑动时调用。 */
	private void sendPreviousOnVerticalSwipe() {
		if (this.server.isClientConnected()) {
			vibrator.vibrate(100);
			this.server.sendCommand("PREVIOUS");
		}
	}

	/** 当监测到一个向上的垂直滑动时调用。 */
	private void sendNextOnVerticalSwipe() {
		if (this.server.isClientConnected()) {
			vibrator.vibrate(100);
			this.server.sendCommand("NEXT");
		}
	}

	/**
	 * 手指在屏幕上的任何动作都会以事件的形式传入此方法。我们监听手指按下和抬起的事件，
	 * 它们代表着一个滑动手势。此方法的返回值一定是true，它代表着当前ViewGroup一定要拦截此事件并处理它，
	 * 这样，就没有控件可以接收到这个按下/抬起事件了。
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) { // 手指按下的事件，记录按下位置。
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) { // 手指抬起的事件，触发动作。
			eventTime = ev.getEventTime();
			upX = ev.getX();
			upY = ev.getY();
			// Example: down at (100,300), up at (500,320) gives a horizontal movement of 400
			// against a vertical one of 20, so the horizontal branch is taken.
			if (Math.abs(downX - upX) > Math.abs(downY - upY)) { // 按下位置和抬起位置在横向的距离更大，说明这是一个横向的滑动。
				// Continuing the example on a 1000-px-wide frame: min is 200 and downX - upX is
				// -400, below -200, so PREVIOUS is sent.
				int min = getWidth() / 5; // 横向滑动的起点和终点的横向距离差至少为ControllerFrame宽度的五分之一，否则不认为是滑动，仅仅认为是一次点击。
				if (downX - upX > min) { // 横向滑动直接交由几个发送指令的方法进行处理。
					sendNextOnHorizontalSwipe();
					lastEventTime = eventTime;
					return true;
				} else if (downX - upX < -min) {
					sendPreviousOnHorizontalSwipe();
					lastEventTime = eventTime;
					return true;
				}
			} else { // 按下位置和抬起位置在纵向的距离更大，说明这是一个纵向的滑动。
				int min = getHeight() / 5; // 纵向滑动的起点和终点的纵向距离差至少为ControllerFrame高度的五分之一，否则不认为是滑动，仅仅认为是一次点击。
				if (downY - upY > min) { // 纵向滑动直接交由几个发送指令的方法进行处理。
					sendNextOnVerticalSwipe();
					lastEventTime = eventTime;
					return true;
				} else if (downY - upY < -min) {
					sendPreviousOnVerticalSwipe();
					lastEventTime = eventTime;
					return true;
				}
			}
			// 检测是否是一次点击（如果起点和终点的横向和纵向距离都小于10px，则认为是一次点击）。如果是一次点击，显示一个提示框。
			if (Math.abs(downX - upX) < 10 && Math.abs(downY - upY) < 10) {
				Toast.makeText(getContext(), R.string.tip_operation,
						Toast.LENGTH_LONG).show();
			}
			lastEventTime = eventTime;
		}
		// Returns true for every event, ACTION_MOVE included, so child views never receive
		// touches.
		return true;
	}

	/** 设置命令服务器线程，此类将向这个服务器线程发送指令。 */
	public void setServer(CommandServer server) {
		this.server = server;
	}
}
