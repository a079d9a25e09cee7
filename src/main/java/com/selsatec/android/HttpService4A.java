package com.selsatec.android;

import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;

/**
 * 一个HTTP服务：把DataFromClient提交给服务端，返回服务端的DataFromServer.
 */
public interface HttpService4A
{
	/**
	 * 同步提交（阻塞调用，不可在UI主线程中调用）.
	 *
	 * @return 服务端的结果；网络等原因失败时也返回一个失败的结果
	 */
	DataFromServer sendObjToServer(DataFromClient dfc);
}
