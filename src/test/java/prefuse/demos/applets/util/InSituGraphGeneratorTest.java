/*
 * Checks that InSituGraphGenerator turns a JSON list of groups and their members into an
 * undirected prefuse graph with a root node, one node per group and one node per distinct email
 * address. Fixtures are written to temporary files or served by a local HTTP server, then passed
 * to readGraph or to the static builder. The node helper finds nodes by their id column so the
 * assertions can inspect columns and edges.
 */
package prefuse.demos.applets.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import prefuse.data.Graph;
import prefuse.data.Node;

public class InSituGraphGeneratorTest {

	/**
	 * Profile image the generator is expected to give members whose JSON has no profileImg, as the
	 * bob and carol checks show.
	 */
	private static final String DEFAULT_PIC = "http://static.ak.fbcdn.net/pics/q_silhouette.gif";

	// bob is repeated in group 0 and shared with group 1; carol has a name but no profileUrl
	private static final String GROUPS = "{\"groups\":["
			+ "{\"members\":["
			+ "{\"emailAddrs\":[\"alice@x.org\"],\"names\":[\"Alice\"],\"messageOutCount\":12,"
			+ "\"profileImg\":\"a.png\",\"profileUrl\":\"http://x.org/alice\"},"
			+ "{\"emailAddrs\":[\"bob@x.org\"],\"names\":[],\"messageOutCount\":5},"
			+ "{\"emailAddrs\":[\"bob@x.org\"],\"names\":[],\"messageOutCount\":7}]},"
			+ "{\"members\":["
			+ "{\"emailAddrs\":[\"bob@x.org\"],\"names\":[\"Bob\"],\"messageOutCount\":9},"
			+ "{\"emailAddrs\":[\"carol@x.org\"],\"names\":[\"Carol\"],\"messageOutCount\":3}]}]}";

	/**
	 * Gives each test a fresh directory that is removed afterwards, so files made by write never
	 * collide between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Saves the JSON as UTF-8 in a new file in that directory and returns its path, the form
	 * readGraph takes for local input.
	 */
	private String write(String json) throws Exception {
		File file = folder.newFile();
		OutputStream out = new FileOutputStream(file);
		out.write(json.getBytes("UTF-8"));
		out.close();
		return file.getPath();
	}

	/**
	 * Scans all nodes linearly by id; throwing AssertionError makes a missing node fail the test
	 * with its id instead of causing a NullPointerException later.
	 */
	private static Node node(Graph graph, String id) {
		Iterator nodes = graph.nodes();
		while (nodes.hasNext()) {
			Node n = (Node) nodes.next();
			if (id.equals(n.getString("id"))) {
				return n;
			}
		}
		throw new AssertionError("no node " + id);
	}

	@Test
	public void readsGraphFromFile() throws Exception {
		Graph graph = new InSituGraphGenerator().readGraph(write(GROUPS));

		assertFalse(graph.isDirected());
		// The six nodes are root, group0, group1, alice, bob and carol; the six edges are root to
		// each group, group0 to alice and bob, and group1 to bob and carol, because bob's second
		// entry in group 0 adds no edge.
		assertEquals(6, graph.getNodeCount());
		assertEquals(6, graph.getEdgeCount());

		Node root = node(graph, "socialGroupsIndex");
		assertEquals("InSitu", root.getString("name"));
		assertEquals("InSituNode", root.getString("groupId"));
		Node group0 = node(graph, "group0");
		Node group1 = node(graph, "group1");
		assertEquals("Group 1", group1.getString("name"));
		assertEquals("group1", group1.getString("groupId"));
		assertEquals("InSituNode", graph.getEdge(root, group0).getString("groupId"));

		Node alice = node(graph, "alice@x.org");
		assertEquals("Alice", alice.getString("name"));
		assertEquals(12, alice.getInt("socialWeight"));
		assertEquals("a.png", alice.getString("profileImg"));
		assertEquals("http://x.org/alice", alice.getString("profileUrl"));
		assertEquals("group0", alice.getString("groupId"));

		// first sighting wins: no names, weight 5, then shared by both groups
		Node bob = node(graph, "bob@x.org");
		// Degree 2 means one edge per group, so the duplicate entry was merged into one node.
		assertEquals(2, bob.getDegree());
		assertEquals("bob@x.org", bob.getString("name"));
		assertEquals(5, bob.getInt("socialWeight"));
		// With an empty names list, the name falls back to the email address and profileUrl to a
		// mailto link built from it.
		assertEquals("mailto:bob@x.org", bob.getString("profileUrl"));
		assertEquals(DEFAULT_PIC, bob.getString("profileImg"));
		// A member found in more than one group gets InSituNode as its groupId instead of a group
		// id, while its edges keep the group they came from.
		assertEquals("InSituNode", bob.getString("groupId"));
		assertEquals("group0", graph.getEdge(group0, bob).getString("groupId"));
		assertEquals("group1", graph.getEdge(group1, bob).getString("groupId"));

		Node carol = node(graph, "carol@x.org");
		// Unlike bob, carol gets no fallback profileUrl, but profileImg still takes the default.
		assertNull(carol.getString("profileUrl"));
		assertEquals(DEFAULT_PIC, carol.getString("profileImg"));
		assertEquals("group1", carol.getString("groupId"));
	}

	@Test
	public void readsGraphFromHttpUrl() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/groups", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] body = GROUPS.getBytes("UTF-8");
				// Declaring the exact body length sends a fixed-length response instead of a
				// chunked one.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			// Calls the static builder directly with an http URL, bypassing readGraph.
			Graph graph = InSituGraphGenerator.InSituGraphBuilder.generateInSituGraph(
					"http://127.0.0.1:" + server.getAddress().getPort() + "/groups");
			assertEquals(6, graph.getNodeCount());
			assertEquals("InSituNode", node(graph, "bob@x.org").getString("groupId"));
		} finally {
			// Stopping the server in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void isConnectedTellsNeighbours() throws Exception {
		Graph graph = new InSituGraphGenerator().readGraph(write(GROUPS));
		Node bob = node(graph, "bob@x.org");

		assertTrue(InSituGraphGenerator.InSituGraphBuilder.isConnected(node(graph, "group1"), bob));
		// Bob and alice both hang off group0 but share no edge, so isConnected checks direct
		// adjacency, not a path.
		assertFalse(InSituGraphGenerator.InSituGraphBuilder.isConnected(bob, node(graph, "alice@x.org")));
	}

	@Test
	public void errorPaths() throws Exception {
		InSituGraphGenerator generator = new InSituGraphGenerator();
		// A missing file and an empty groups array both give null rather than an exception.
		assertNull(generator.readGraph(new File(folder.getRoot(), "missing.json").getPath()));
		assertNull(generator.readGraph(write("{\"groups\":[]}")));
		// The first input is truncated JSON and the second has a member without messageOutCount;
		// each must make readGraph throw JSONException.
		String[] bad = { "{\"groups\":[", "{\"groups\":[{\"members\":[{\"emailAddrs\":[\"a@x.org\"],\"names\":[]}]}]}" };
		for (int i = 0; i < bad.length; i++) {
			try {
				generator.readGraph(write(bad[i]));
				fail("no JSONException for " + bad[i]);
			} catch (JSONException expected) {
			}
		}
	}
}
