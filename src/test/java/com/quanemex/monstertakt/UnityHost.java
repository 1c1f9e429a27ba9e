package com.quanemex.monstertakt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The host's part in the tests and the example: Android's launch, the game's frames, Unity's inbox. */
public class UnityHost {

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Android launches the plug-in; returns the Unity player it started, on a device with the push service. */
	public static Activity launch() {
		MyPlayerProxyActivity launcher = Robolectric.buildActivity(MyPlayerProxyActivity.class).setup().get();
		Intent player = shadowOf(launcher).getNextStartedActivity();
		Activity game = Robolectric.buildActivity(UnityPlayerNativeActivityWrapper.class, player).setup().get();
		PackageInfo pushService = new PackageInfo();
		pushService.packageName = "com.google.android.gsf";
		shadowOf(game.getPackageManager()).installPackage(pushService);
		return game;
	}

	/** The texts that Unity got through this method, in order. */
	public static List<String> unityMessages(String method) {
		List<String> texts = new ArrayList<String>();
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Unity")) {
			int open = log.msg.indexOf('(');
			if (log.msg.substring(log.msg.indexOf('.') + 1, open).equals(method)) {
				texts.add(log.msg.substring(open + 1, log.msg.length() - 1));
			}
		}
		return texts;
	}

	/** Waits for the count-th message through this method and returns its text. */
	public static String waitForUnity(String method, int count) throws Exception {
		waitFor(() -> unityMessages(method).size() >= count);
		return unityMessages(method).get(count - 1);
	}

	/** Pumps the main looper until the condition holds, as the game's frames would. */
	public static void waitFor(Condition condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer in time");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** A server that gives every request the same answer and counts them. */
	public static class FixedAnswerServer {
		public final AtomicInteger requests = new AtomicInteger();
		private final ServerSocket socket;

		public FixedAnswerServer(final int status, final String body) throws IOException {
			socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			Thread acceptor = new Thread(() -> {
				while (true) {
					try (Socket client = socket.accept()) {
						InputStream in = client.getInputStream();
						String head = "";
						while (!head.endsWith("\r\n\r\n")) {
							int c = in.read();
							if (c < 0) break;
							head += (char) c;
						}
						String lower = head.toLowerCase();
						int length = lower.contains("content-length:")
								? Integer.parseInt(lower.split("content-length:")[1].split("\r\n")[0].trim()) : 0;
						in.readNBytes(length);
						requests.incrementAndGet();
						OutputStream out = client.getOutputStream();
						out.write(("HTTP/1.1 " + status + " Answer\r\ncontent-length: " + body.length()
								+ "\r\nconnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
					} catch (IOException e) {
						return;
					}
				}
			});
			acceptor.setDaemon(true);
			acceptor.start();
		}

		public int port() {
			return socket.getLocalPort();
		}

		public void stop() throws IOException {
			socket.close();
		}
	}
}
