/*
 * Contract for an HTTP request description: method, URL with and without the query, headers,
 * parameters, timeouts, priority, an auto-close flag and an optional body. Parameters can be plain
 * strings or JSON objects and arrays, all kept under one map.
 */
package cn.alletia.nga.shell.http;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface Request
{

	enum Method
	{
		GET, POST;
	}

	/**
	 * @return the method
	 */
	public Method getMethod();

	public int getPriority();

	/**
	 * 设置连接超时
	 */
	void setConnectTimeout(int connectTimeout);

	/**
	 * 返回连接超时
	 */
	int getConnectTimeout();

	/**
	 * 返回读取超时
	 */
	int getReadTimeout();

	/**
	 * 设置读取超时
	 */
	void setReadTimeout(int readTimeout);

	void setUrl(String url);

	/**
	 * 请求路径 （path部分）
	 */
	public String getUrl();

	/**
	 * 返回包含查询参数的完整url
	 */
	public String getFullUrl();

	/**
	 * 请求头
	 */
	public Map<String, String> getHeaders();

	public void addHeader(String key,String value);
	/**
	 * 请求参数
	 */
	public Map<String, Object> getParams();

	public void addParam(String key,String value);

	public void addJsonParam(String key,JSONObject jsonObject);

	public void addJsonParam(String key,JSONArray jsonArray);

	boolean isAutoClose();
	/**
	 * 生成请求时，请求体产生的byte[]，可返回null
	 */
	public byte[] getBody();

	public String toString();
}
