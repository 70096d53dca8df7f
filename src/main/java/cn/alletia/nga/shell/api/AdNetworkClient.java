/*
 * Sends ad API requests and turns their replies into responses, either on the calling thread or on
 * a shared thread pool. The constructor gives the base client a response factory that parses every
 * HTTP status and body into an AdResponse and logs it. Each send call wraps the request in an
 * AdRequestTask inside a PriorityFutureTask. The Future variants run that task at once on the
 * caller's thread, while the callback variants hand it to the executor. There the task calls
 * BaseNetworkClient.execute and reports the outcome to its callback, or returns it or throws.
 */
package cn.alletia.nga.shell.api;

import cn.alletia.nga.shell.http.BaseNetworkClient;
import cn.alletia.nga.shell.http.CryptoCodec;
import cn.alletia.nga.shell.http.Request;
import cn.alletia.nga.shell.http.RequestExecutor;
import cn.alletia.nga.shell.http.Response;
import cn.alletia.nga.shell.log.ShellLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ad 网络请求实现，管理请求线程
 *
 */
public class AdNetworkClient extends BaseNetworkClient implements RequestExecutor {

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Sizes scale with CPU count, e.g. 4 processors give 5 core and 9 maximum threads.
     */
    private static final int corePoolSize = cpuCount + 1;
    /**
     * ThreadPoolExecutor adds threads beyond the core size only when its queue refuses a task, and
     * the unbounded PriorityBlockingQueue below accepts every task.
     */
    private static final int maxPoolSize = cpuCount * 2 + 1;
    private static final int keepAliveSeconds = 60;

    private final ExecutorService executor;

    AdNetworkClient() {
        super(new Response.ResponseFactory() {
            @Override
            public Response create(int code, byte[] data) {
                Response response = AdResponse.parseResponse(code, data);
                if (response != null) {
                    ShellLogger.debug("response: %s", response.toString());
                }
                return response;
            }
        }, new CryptoCodec());

        executor = createExecutor();
    }

    private static ExecutorService createExecutor() {
        // The first tasks go straight to new core threads. Only tasks that arrive while all core
        // threads are busy wait in the queue, where they are ordered by
        // PriorityFutureTask.compareTo. The queue needs Comparable elements, so only
        // PriorityFutureTask instances may be passed to this executor.
        return new ThreadPoolExecutor(corePoolSize, maxPoolSize,
                keepAliveSeconds, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(),
                new DefaultThreadFactory());
    }

    public static class DefaultThreadFactory implements ThreadFactory {
        /**
         * Numbers each factory, so threads from different pools get different name prefixes.
         */
        private static final AtomicInteger poolSeq = new AtomicInteger(1);
        /**
         * Shared by all factories, so the last name segment counts threads across every pool, e.g.
         * "pool-id-1-thread-id-3-total-thread-num-7".
         */
        private static final AtomicInteger totalThreadSeq = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadSeq = new AtomicInteger(1);
        private final String namePrefix;

        public DefaultThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, otherwise the
            // creating thread's group.
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = "pool-id-" + poolSeq.getAndIncrement();
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 asks for no particular stack size.
            Thread t = new Thread(group, r, namePrefix + "-thread-id-" + threadSeq.getAndIncrement() + "-total-thread-num-" + totalThreadSeq.getAndIncrement(), 0);

            // New threads inherit daemon status and priority from the thread that creates them, so
            // both are reset to fixed values here.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

    @Override
    public Future<Response> send(Request request, Priority priority) {
        PriorityFutureTask<Response> task = new PriorityFutureTask<>(new AdRequestTask(request, this), priority);
        // Runs the request on the calling thread, so the returned future is already complete and
        // get() does not wait. An exception from the task is stored in the future and comes out of
        // get() wrapped in ExecutionException.
        task.run();
        return task;
    }

    @Override
    public void send(Request request, Priority priority, Callback networkCallBack) {
        PriorityFutureTask<Response> task = new PriorityFutureTask<>(new AdRequestTask(request, this, networkCallBack), priority);
        // Runs on a pool thread; the result reaches the caller only through the callback.
        executor.execute(task);
    }

    @Override
    public Future<Response> send(Request request) {
        // Requests without an explicit priority use Priority.Mid.
        return this.send(request, Priority.Mid);
    }

    @Override
    public void send(Request request, Callback networkCallBack) {
        this.send(request, Priority.Mid, networkCallBack);
    }

    /**
     * 处理请求任务，支持获取异步返回值
     *
     */
    static class PriorityFutureTask<T> extends FutureTask<T> implements Comparable {

        /*
         * 任务优先级
         */
        private final Priority priority;

        PriorityFutureTask(Callable<T> callable, Priority priority) {
            super(callable);
            this.priority = priority;
        }

        public int comparePriority(PriorityFutureTask<T> other) {
            // A null argument gives 1, which places this task after it. Otherwise the priority
            // values are subtracted, e.g. 1 against 3 gives -2. The queue hands out the smallest
            // value first.
            return other == null ? 1 : priority.getValue() - other.priority.getValue();
        }

        @Override
        public int compareTo(Object o) {
            // The unchecked cast throws ClassCastException if the task is compared with anything
            // other than a PriorityFutureTask.
            return comparePriority((PriorityFutureTask<T>) o);
        }
    }


    /**
     * 请求任务类，主要实现对request的网络请求
     */
    static class AdRequestTask implements Callable<Response> {
        private Callback callback;

        private Request request;
        private BaseNetworkClient networkClient;

        public AdRequestTask(Request request, BaseNetworkClient networkClient, Callback callBack) {
            this.request = request;
            this.networkClient = networkClient;
            this.callback = callBack;
        }

        public AdRequestTask(Request request, BaseNetworkClient networkClient) {
            this(request, networkClient, null);
        }

        /**
         * Any non-null AdResponse goes to onSuccess and is returned, even when its own isSuccess
         * is false. A null reply or one of another type goes to onFailure, and the method returns
         * null. An exception goes to the callback when there is one; otherwise it is rethrown, so
         * the synchronous path reports it through Future.get.
         */
        public Response executeRequest() throws Exception {
            try {
                Response response = networkClient.execute(request);

                if (response != null) {
                    if (response instanceof AdResponse) {
                        if (callback != null) {
                            callback.onSuccess(request, response);
                        }
                        return response;
                    } else {
                        if (callback != null) {
                            callback.onFailure(new Exception("not ad response"));
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(new Exception("non response"));
                    }
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onFailure(e);
                } else {
                    throw e;
                }
            }

            return null;
        }


        @Override
        public Response call() throws Exception {
            return executeRequest();
        }
    }


}
