/*
 * Runs a TCP server on a background thread that serves one client at a time and answers each chunk
 * the client sends with either the latest pending command or "PING". startListening binds the
 * socket and starts an accept loop, and each accepted client is handled inline on that thread,
 * between MusicPlayer start/stop and the listener's connected/disconnected callbacks. sendCommand
 * only stores a string in pendingCommand, and the client loop takes it on its next reply, so a
 * newer command replaces one not yet sent. stopListening clears the flag and closes the socket to
 * unblock accept.
 */
package ralravik.gmail.pptcontroller;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 翻页指令服务端线程，负责监听连接和发送翻页指令给PC后台。<br/>
 * <br/>
 * 已连接的情况下，每收到一次客户端的数据就回应一次：有指令要求发送则发送该指令，否则发送PING。
 */
public class CommandServer {
	/** 监听的端口 */
	private int port = 17131;
	/** 服务器套接字 */
	private ServerSocket serverSocket = null;
	/** 上下文对象 */
	private Context context = null;
	/** 服务器是否处于活动状态 */
	private volatile boolean listening = false;
	/** 是否有客户端建立了连接，当有客户端连接到此服务器套接字时设置为true，当断开连接时重新设置为false。 */
	private boolean connected = false;
	/** 当有指令要求发送时，保存此指令在此，线程会持续检测此变量，并且在合适时候发送。 */
	private final AtomicReference<String> pendingCommand = new AtomicReference<String>();
	/** 服务器事件监听者 */
	private ServerListener listener = null;

	/**
	 * @param port
	 *            使用的端口，若不为正数，则使用缺省的端口
	 * @param context
	 *            该CommandServer所在的上下文
	 */
	public CommandServer(Context context, int port) {
		// Zero or a negative value keeps the default 17131; MainActivity passes -1, for example.
		if (port > 0)
			this.port = port;

		if (context == null)
			throw new RuntimeException("Context null !!");
		this.context = context;
	}

	/** 当有客户端连接时调用，此方法会循环收发数据，直到连接断开、发生异常或服务器停止监听 */
	private void handleClient(Socket client) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			// With this timeout a read that waits a full second throws SocketTimeoutException, an
			// IOException, so the loop below breaks and the session ends when the client stays
			// silent that long.
			client.setSoTimeout(1000); // 1秒超时
			inputStream = client.getInputStream();
			outputStream = client.getOutputStream();
		} catch (IOException e) { // 当发生异常时结束访问
			try {
				client.close();
			} catch (IOException e1) {
			}
			return;
		}
		byte[] recvBuffer = new byte[1024];
		// The client drives the exchange: nothing is written until it sends data, so a queued
		// command waits for its next message.
		while (listening) {
			int in = 0;
			try {
				// 接收掉数据
				in = inputStream.read(recvBuffer, 0, recvBuffer.length);
			} catch (IOException e) {
				break;
			}
			if (in < 0) // 客户端已关闭连接
				break;
			// A zero-byte read sends nothing and just loops again.
			if (in > 0) {
				try {
					// 解码收到的数据（内容未被使用）
					new String(recvBuffer, 0, in, "utf8");
				} catch (UnsupportedEncodingException e1) {
				}

				try {
					// Taken and cleared in one step, so each command is sent once and one set meanwhile
					// waits for the next reply.
					String command = pendingCommand.getAndSet(null);
					if (command != null) { // 如果有指令需要发送，我们发送它
						outputStream.write(command.getBytes("utf8"));
					} else
						// 如果没有指令要求发送，我们发送PING
						outputStream.write("PING".getBytes("utf8"));
				} catch (Exception e) {
					break;
				}
				try {
					Thread.sleep(20);
				} catch (Exception e) {
				}
			}
		}
		/*
		 * 无论是因异常而退出循环，还是因调用CommandServer.stopListening()而结束循环，
		 * 输入流、输出流和套接字都要被关掉。
		 */
		try {
			inputStream.close();
		} catch (IOException e) {
		}
		try {
			outputStream.close();
		} catch (IOException e) {
		}
		try {
			client.close();
		} catch (IOException e) {
		}
	}

	/**
	 * 开启服务器监听。监听开始后会启动单独的线程供服务器使用，此方法调用完成后即可认为线程已启动。
	 */
	public synchronized void startListening() {
		// 创建服务器Socket并且进行监听
		try {
			// If the port cannot be bound, no thread is started and listening stays false, which
			// isListening then reports.
			serverSocket = new ServerSocket(port);
		} catch (Exception e) {
			return;
		}
		this.listening = true;
		// 开启监听线程，这个线程将会把一些客户端的行为表现分发给监听者
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (listening) {
					try {
						// Reset before each accept, so after a client leaves the flag reads false
						// while the thread waits for the next one.
						connected = false;
						Socket client = serverSocket.accept(); // 在这里得到了来自客户端的连接
						connected = true;
						if (listener != null)
							listener.onServerConnected();

						// The music, and with it volume-key paging through MusicPlayer, lasts
						// exactly as long as one client session.
						MusicPlayer.startBackgroundMusic(CommandServer.this);
						handleClient(client); // 在这里处理
						MusicPlayer.stopBackgroundMusic(CommandServer.this);

						if (listener != null)
							listener.onServerDisconnected();
					} catch (Exception e) {
					}
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}
				}
			}
		}).start();
	}

	/** 设置服务器事件监听者 */
	public void setListener(ServerListener listener) {
		this.listener = listener;
		// Reports the current state to the new listener at once, so a listener set after a client
		// has connected still learns of it.
		if (connected)
			this.listener.onServerConnected();
		else
			this.listener.onServerDisconnected();
	}

	/**
	 * 向连接者发送指令，如因各种原因当前不能发送，则会被暂缓发送。
	 * 
	 * @param cmd
	 *            指令
	 */
	public void sendCommand(String cmd) {
		// Overwrites any command not yet sent; only the last one set before the next reply goes
		// out.
		this.pendingCommand.set(cmd);
	}

	/** 结束监听 */
	public synchronized void stopListening() {
		this.listening = false; // 监听线程会在下一次循环检查时结束。
		try {
			// If startListening failed to bind, serverSocket is null and the resulting exception
			// is swallowed here too.
			this.serverSocket.close(); // 关闭后，阻塞中的accept()会抛出异常
		} catch (Exception e) {
		}
	}

	/** 判断当前是否有客户端成功连接到服务器 */
	public boolean isClientConnected() {
		return this.connected;
	}

	/** 返回此服务器线程所在的上下文 */
	public Context getContext() {
		return this.context;
	}

	/** 当前服务线程是否处于监听中 */
	public boolean isListening() {
		return listening;
	}
}
