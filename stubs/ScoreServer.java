/*
 * Stand-in for the game's online score server, which cannot be had here. Run it with
 * `java stubs/ScoreServer.java PORT`; it listens on this machine only and keeps the top ten in
 * memory, best first.
 *
 * A POST whose body is "name\nscore" submits a score; any other request only reads the table. The
 * answer is the submitted score's rank on the first line (1..10, -1 when it is not in the ten or
 * nothing was submitted), then a line "score TAB name" for each entry of the table.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer
{
	private static final List<String> names = new ArrayList<>();
	private static final List<Integer> scores = new ArrayList<>();

	public static void main(String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", ScoreServer::answer);
		server.start();
		System.out.println("score server on port " + args[0]);
	}

	private static synchronized void answer(HttpExchange exchange) throws java.io.IOException
	{
		int rank = -1;
		if ("POST".equals(exchange.getRequestMethod()))
		{
			String[] body = read(exchange.getRequestBody()).split("\n");
			rank = submit(body[0], Integer.parseInt(body[1].trim()));
		}

		StringBuilder reply = new StringBuilder().append(rank).append('\n');
		for (int i = 0; i < names.size(); i++)
			reply.append(scores.get(i)).append('\t').append(names.get(i)).append('\n');

		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	// a tie ranks ahead of the entry already there; the eleventh entry drops out
	private static int submit(String name, int score)
	{
		int index = 0;
		while (index < scores.size() && score < scores.get(index))
			index++;
		if (index >= 10)
			return -1;

		names.add(index, name);
		scores.add(index, score);
		if (names.size() > 10)
		{
			names.remove(10);
			scores.remove(10);
		}
		return index + 1;
	}

	private static String read(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		return bytes.toString(StandardCharsets.UTF_8);
	}
}
