/*
 * Sends requests and returns either a Future or results through a Callback, optionally at a given
 * priority; the variants without a priority leave the choice to the implementation.
 */
package cn.alletia.nga.shell.http;

import java.util.concurrent.Future;

public interface RequestExecutor
{

	public enum Priority
	{
		/**
		 * Numeric values run from 1 for High to 3 for Low.
		 */
		High(1), Mid(2), Low(3);

		private int value;

		private Priority(int value)
		{
			this.value = value;
		}

		public final int getValue()
		{
			return this.value;
		}
	}

	public interface Callback
	{
		void onSuccess(Request req, Response resp);

		void onFailure(Exception error);
	}


	public Future<Response> send(Request request,Priority priority);

	public void send(Request request,Priority priority,Callback callback);


	public Future<Response> send(Request request);

	public void send(Request request, Callback callback);
}
