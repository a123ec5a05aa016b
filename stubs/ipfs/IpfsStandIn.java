// Stand-in for an IPFS node (Kubo / js-ipfs HTTP API), for FileServices and Test.
// Why: the served js-ipfs daemon (npm "ipfs" 0.66.1) does not start on this machine's Node 20,
// and Kubo's npm packages download a binary at install, which fails here.
// It answers the two calls the project makes, keeping the files in memory:
//   POST /api/v0/add (multipart form data) -> {"Name":...,"Hash":...,"Size":...}, the hash being the
//        CIDv0 IPFS gives a one-chunk file: base58btc of the sha2-256 multihash of the dag-pb node
//        whose Data is the UnixFS Data{Type=File, Data=bytes, filesize=len}
//   POST /api/v0/cat?arg=<hash>  -> the bytes, or HTTP 500 {"Message":...,"Code":0,"Type":"error"}
// Run from the repository root: java stubs/ipfs/IpfsStandIn.java 5001
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IpfsStandIn {

	private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

	private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		if (!cid(new byte[0]).equals("QmbFMke1KXqnYyBBWxB74N4c5SBnJMVAiMNRcGu6x1AwQH")
				|| !cid("hello world\n".getBytes(StandardCharsets.UTF_8)).equals("QmT78zSuBmuS4z925WZfrqQ1qHaJ56DQaTfyMUF7F8ff5o"))
			throw new IllegalStateException("CIDv0 computation is wrong");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/api/v0/add", IpfsStandIn::add);
		server.createContext("/api/v0/cat", IpfsStandIn::cat);
		server.start();
		System.out.println("IPFS stand-in listening on 127.0.0.1:" + args[0]);
	}

	private static void add(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary=")) {
			error(ex, "expected multipart form data");
			return;
		}
		// the first part: its headers end at the first blank line, its bytes at the next boundary
		byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
		int end = start < 0 ? -1 : indexOf(body, boundary, start);
		if (end < 0) {
			error(ex, "no file part in the form data");
			return;
		}
		String headers = new String(body, 0, start, StandardCharsets.UTF_8);
		int n = headers.indexOf("filename=\"");
		String name = n < 0 ? "" : headers.substring(n + 10, headers.indexOf('"', n + 10));
		// Only the first form part is stored; IPFS adds every part.
		byte[] data = Arrays.copyOfRange(body, start + 4, end);
		// Always one block; IPFS splits files over 256 KiB into chunks by default, so its hash
		// differs for them.
		String hash = cid(data);
		// Kept only in memory and lost when the process stops, unlike an IPFS repository.
		files.put(hash, data);
		reply(ex, 200, ("{\"Name\":\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"Hash\":\"" + hash
				+ "\",\"Size\":\"" + node(data).length + "\"}\n").getBytes(StandardCharsets.UTF_8));
	}

	private static void cat(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		// Offset and length options are ignored here, unlike Kubo.
		String hash = query != null && query.startsWith("arg=") ? query.substring(4).replaceFirst("^/ipfs/", "") : "";
		byte[] data = files.get(hash);
		if (data == null)
			error(ex, "no file stored under '" + hash + "'");
		else
			reply(ex, 200, data);
	}

	private static void error(HttpExchange ex, String message) throws IOException {
		reply(ex, 500, ("{\"Message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"Code\":0,\"Type\":\"error\"}\n")
				.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int code, byte[] bytes) throws IOException {
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	// dag-pb PBNode { Data (field 1) = UnixFS Data { Type (1) = File (2), Data (2) = bytes, filesize (3) = len } }
	private static byte[] node(byte[] data) {
		ByteArrayOutputStream unixfs = new ByteArrayOutputStream();
		unixfs.write(0x08);
		unixfs.write(2);
		if (data.length > 0) {
			unixfs.write(0x12);
			varint(unixfs, data.length);
			unixfs.writeBytes(data);
		}
		unixfs.write(0x18);
		varint(unixfs, data.length);
		ByteArrayOutputStream pb = new ByteArrayOutputStream();
		pb.write(0x0a);
		varint(pb, unixfs.size());
		pb.writeBytes(unixfs.toByteArray());
		return pb.toByteArray();
	}

	// CIDv0: base58btc of the multihash 0x12 (sha2-256), 0x20 (32 bytes), digest
	static String cid(byte[] data) {
		byte[] multihash = new byte[34];
		multihash[0] = 0x12;
		multihash[1] = 0x20;
		try {
			System.arraycopy(MessageDigest.getInstance("SHA-256").digest(node(data)), 0, multihash, 2, 32);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		StringBuilder sb = new StringBuilder();
		BigInteger value = new BigInteger(1, multihash);
		BigInteger base = BigInteger.valueOf(58);
		while (value.signum() > 0) {
			BigInteger[] qr = value.divideAndRemainder(base);
			sb.append(ALPHABET.charAt(qr[1].intValue()));
			value = qr[0];
		}
		for (int i = 0; i < multihash.length && multihash[i] == 0; i++)
			sb.append('1');
		return sb.reverse().toString();
	}

	private static void varint(ByteArrayOutputStream out, long v) {
		while (v >= 0x80) {
			out.write((int) (v & 0x7f) | 0x80);
			v >>>= 7;
		}
		out.write((int) v);
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
