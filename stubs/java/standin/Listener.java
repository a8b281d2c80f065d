// Part of the stand-in servers (not the app's code): a TCP listener on 127.0.0.1 that serves each
// link on its own thread, keeps the open links, and closes them when it is told to.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class Listener {
	interface Link {
		void Serve(Socket socket) throws Exception;
	}

	private final ServerSocket server;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private final Thread acceptor;

	/** Port 0 takes a free port; Port tells which. A link is closed once its Serve returns. */
	Listener(int port, int backlog, final Link link) throws IOException {
		server = new ServerSocket(port, backlog, InetAddress.getByName("127.0.0.1"));
		acceptor = Daemon(new Runnable() {
			public void run() {
				while (true) {
					final Socket socket;
					try {
						socket = server.accept();
					} catch (IOException e) {
						return; // closed
					}
					clients.add(socket);
					Daemon(new Runnable() {
						public void run() {
							try {
								link.Serve(socket);
							} catch (Exception e) {
								// the client went away
							} finally {
								clients.remove(socket);
								Close(socket);
							}
						}
					});
				}
			}
		});
	}

	int Port() {
		return server.getLocalPort();
	}

	/** Closes every open link and keeps listening. */
	void DropClients() {
		for (Socket s : clients) Close(s);
	}

	/** Stops listening and closes the open links. The port is free on return: a socket closed while
	 * another thread accepts on it lets go of the port only once that accept returns. */
	void Close() {
		Close(server);
		try {
			acceptor.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		DropClients();
	}

	static Thread Daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	static void Close(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}
}
