/*
 * Sends one HTTP request per execute call over HttpURLConnection. The request supplies URL,
 * method, timeouts and headers. The Codec transforms the body on the way out and the response
 * bytes on the way in. The ResponseFactory turns the status code and decoded data into a Response,
 * and connection or stream errors propagate to the caller.
 */
package cn.alletia.nga.shell.http;

import cn.alletia.nga.shell.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 基于 HttpURLConnection 的请求，请求体与返回体经 Codec 编解码
 */
public class BaseNetworkClient {

    private final Response.ResponseFactory factory;
    private final Codec codec;

    public BaseNetworkClient(Response.ResponseFactory factory, Codec codec) {
        this.factory = factory;
        this.codec = codec;
    }

    public Response execute(Request request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getFullUrl()).openConnection();
        OutputStream output = null;
        InputStream input = null;
        try {
            connection.setRequestMethod(request.getMethod().name());
            connection.setConnectTimeout(request.getConnectTimeout());
            connection.setReadTimeout(request.getReadTimeout());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Only POST writes a body; for other methods the request body is neither encoded nor
            // sent.
            if (request.getMethod() == Request.Method.POST) {
                connection.setDoOutput(true);
                output = connection.getOutputStream();
                output.write(codec.encode(request.getBody()));
                output.flush();
            }

            int code = connection.getResponseCode();
            byte[] data = null;
            // Only a 200 response body is read and decoded; any other status reaches the factory
            // with null data.
            if (code == HttpURLConnection.HTTP_OK) {
                input = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int size;
                while ((size = input.read(buffer)) > 0) {
                    body.write(buffer, 0, size);
                }
                data = codec.decode(body.toByteArray());
            }
            return factory.create(code, data);
        } finally {
            IoUtils.closeQuietly(output);
            IoUtils.closeQuietly(input);
            connection.disconnect();
        }
    }
}
