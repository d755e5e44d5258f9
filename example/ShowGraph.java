import java.util.Iterator;

import prefuse.data.Edge;
import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.demos.applets.util.InSituGraphGenerator;

/**
 * Example caller: builds the InSitu graph from the location given as the
 * first argument (a file path or an http URL) and prints it.
 */
public class ShowGraph {

	public static void main(String[] args) throws Exception {
		String location = args.length > 0 ? args[0] : "example/groups.json";
		Graph graph = new InSituGraphGenerator().readGraph(location);
		if (graph == null) {
			System.out.println("No graph: readGraph returned null for " + location);
			return;
		}
		System.out.println(graph.getNodeCount() + " nodes, " + graph.getEdgeCount() + " edges");
		Iterator nodes = graph.nodes();
		while (nodes.hasNext()) {
			Node n = (Node) nodes.next();
			System.out.println("node " + n.getString("id") + " name=" + n.getString("name")
					+ " groupId=" + n.getString("groupId") + " socialWeight=" + n.getInt("socialWeight")
					+ " profileUrl=" + n.getString("profileUrl"));
		}
		Iterator edges = graph.edges();
		while (edges.hasNext()) {
			Edge e = (Edge) edges.next();
			System.out.println("edge " + e.getSourceNode().getString("id") + " -- "
					+ e.getTargetNode().getString("id") + " groupId=" + e.getString("groupId"));
		}
	}
}
