package ralravik.gmail.pptcontroller;

/**
 * 服务器线程的事件监听者接口
 */
public interface ServerListener {

	/** 当有客户端与服务器建立连接时，会调用此方法。 */
	void onServerConnected();

	/** 当客户端与服务器之间的连接被断开或尚未建立时，会调用此方法。 */
	void onServerDisconnected();
}
