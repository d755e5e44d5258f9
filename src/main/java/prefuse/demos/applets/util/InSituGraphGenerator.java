package prefuse.demos.applets.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import prefuse.data.Edge;
import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.data.Schema;
import prefuse.data.Table;
import prefuse.util.io.IOLib;

/**
 * This class constructs a Graph from the JSON obtained from the
 * server side component of InSitu. Each social group suggestion becomes
 * a group node connected to its members, and all group nodes are
 * connected to a single root node.
 * 
 */
public class InSituGraphGenerator {

	public Graph readGraph(String jsonDataLoc) throws JSONException{
		
		return InSituGraphBuilder.generateInSituGraph(jsonDataLoc);

	}
	
	/**
	 * Attribute names and type keys used for the graph columns.
	 *
	 */
	public interface GraphAttributes {
		String ID = "id";
		String NAME = "name";
		String SOCIALWEIGHT = "socialWeight";
		String PROFILEIMG = "profileImg";
		String PROFILEURL = "profileUrl";
		String GROUPID = "groupId";
		String KEY = "key";
		String FOR = "for";
		String ALL = "all";
		String ATTRNAME = "attr.name";
		String ATTRTYPE = "attr.type";
		String DEFAULT = "default";
		String NODE = "node";
		String EDGE = "edge";
		String SOURCE = "source";
		String TARGET = "target";
		String DATA = "data";
		String TYPE = "type";
		String INT = "int";
		String INTEGER = "integer";
		String LONG = "long";
		String FLOAT = "float";
		String DOUBLE = "double";
		String REAL = "real";
		String BOOLEAN = "boolean";
		String STRING = "string";
		String DATE = "date";
	}
	
	/**
	 * This class builds the InSitu graph: a root node linked to one node
	 * per suggested group, each of which is linked to its members.
	 *
	 */
	public static class InSituGraphBuilder implements GraphAttributes {

		protected static Schema m_nsch, m_esch;
		
		public static Graph initGraph() {
			// The graph is undirected, so edge endpoint order does not affect neighbors() or
			// degree.
			Graph insituGraph = new Graph(false);
			
			// add nodeTable 
			// and edgeTable
			
			Table ntable = insituGraph.getNodeTable();
			ntable.addColumn(ID, String.class);
			ntable.addColumn(GROUPID, String.class);
			ntable.addColumn(NAME, String.class);
			ntable.addColumn(SOCIALWEIGHT, int.class);
			ntable.addColumn(PROFILEIMG, String.class);
			ntable.addColumn(PROFILEURL, String.class);
			
			Table etable = insituGraph.getEdgeTable();
			etable.addColumn(GROUPID, String.class);
			
			return insituGraph;
			
		}
		
		public static Graph generateInSituGraph(String jsonDataLoc) throws JSONException {
			
			Graph insituGraph = initGraph();
			
			HashMap<String, Node> nodeMap = new HashMap<String, Node>();
			String rawJSON;
			BufferedReader in = null;
			
			try {
				
				/*
				 * Open the JSON stream from the given location
				 */
				if (jsonDataLoc.startsWith ("http")) {
					in = new BufferedReader(new InputStreamReader(IOLib.streamFromString(jsonDataLoc)));
					// Both branches open the stream the same way; only the log message differs.
					System.out.println("Fetch data from URL: " + jsonDataLoc);
				}else{
					in = new BufferedReader(new InputStreamReader(IOLib.streamFromString(jsonDataLoc)));
					System.out.println("Fetch data from within server at filesystem location: " + jsonDataLoc);
				}

				/*
				 * Read the entire  stream into a single buffer
				 */
				StringBuilder jsonData = new StringBuilder(1000);
				char[] buf = new char[1024]; // read into a buffer
				int numRead = 0;
				while ((numRead = in.read(buf)) != -1) {
					// Only the numRead characters actually filled are appended, never the stale
					// tail of buf.
					jsonData.append(buf, 0, numRead);
				}

				in.close();
				
				rawJSON = jsonData.toString().trim();
				
			}catch(Exception e) {
				System.out.println("Exception here: " + e.toString() + " \n");
				e.printStackTrace(System.out);
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {
					}
				}
				
				// Any read failure yields null, not an empty graph, so callers must check the
				// result.
				return null;
			}

			/*
			 * Extract the data from the server response
			 */
			JSONObject data = new JSONObject(rawJSON);
			// Parsing just above sits outside the try block, so malformed JSON propagates as
			// JSONException rather than returning null; this call also throws when "groups" is
			// absent or not an array.
			JSONArray suggested_groups = data.getJSONArray("groups");
			
			
			// An empty groups array also returns null rather than a graph holding only the root.
			if( (suggested_groups!= null) && (suggested_groups.length() > 0)){
				
				System.out.println("Obtained the following groups: \n" + suggested_groups);
			
				/*
				 * Root node to which every group node is connected
				 */
				
				Node socialGroupsNode = insituGraph.addNode();
				socialGroupsNode.setString(ID, "socialGroupsIndex");
				socialGroupsNode.setString(NAME, "InSitu");
				socialGroupsNode.setString(GROUPID, "InSituNode");
				
				for (int i = 0 ; i < suggested_groups.length(); i++) {
					System.out.println("Getting groups[" + i + "] as a JSONArray...");
					JSONObject group = suggested_groups.getJSONObject(i);
		
					/*
					 * Add every member of the group as a node, deduplicated
					 * by its first email address
					 */
					JSONArray members = group.getJSONArray("members");
					// This is a set, so an email repeated within one group still yields a single
					// edge to the group node.
					HashSet<Node> groupMembers = new HashSet<Node>();
					
					Node groupNode = insituGraph.addNode();
					// Group ids follow array position, so groups[2] becomes "group2" with the name
					// "Group 2".
					groupNode.setString(ID, "group" + i);
					groupNode.setString(NAME, "Group " + i);
					
					for (int j = 0 ; j < members.length() ; j++) {
								
						JSONObject memberEmailData = members.getJSONObject(j);

						JSONArray memberEmails = memberEmailData.getJSONArray("emailAddrs");
						
						JSONArray memberNames = memberEmailData.getJSONArray("names");
						
						
						// A missing messageOutCount throws and aborts the whole build, unlike
						// profileImg and profileUrl, which fall back.
						int socialWeight =  memberEmailData.getInt("messageOutCount");
						
						String memberPic;
						try{
							memberPic = memberEmailData.getString("profileImg");
						}catch (JSONException jsone) {
							memberPic = "http://static.ak.fbcdn.net/pics/q_silhouette.gif"; //default
						} 
						
						/**
						 * check if there is a name associated with this member's 
						 * email address. If yes, then the server-side component
						 * returned back a full contact info node; otherwise, the
						 * node is comprised only of an email address.
						 */
						if ((memberNames == null) || (memberNames.length() <= 0)){

							// The first email address is the deduplication key; an empty
							// emailAddrs array throws JSONException and aborts the whole graph.
							String memberId = memberEmails.getString(0);

							// Only the first sighting of an address creates its node; later groups
							// reuse it and ignore their own name, weight and picture values.
							Node memberNode = nodeMap.get(memberId);
							
							if (memberNode == null) {

								memberNode = insituGraph.addNode();
								memberNode.setString(ID, memberId);
								memberNode.setString(NAME, memberEmails.getString(0));
								memberNode.setString(PROFILEIMG, memberPic);
								memberNode.setString(PROFILEURL, "mailto:" + memberEmails.getString(0));
								memberNode.setInt(SOCIALWEIGHT, socialWeight);
								
								nodeMap.put(memberId, memberNode);

							}
							groupMembers.add(memberNode);
							
							
						} else {
							
							String memberLink;
							try{
								memberLink =	memberEmailData.getString("profileUrl");
							}catch(JSONException jsone) {
								// A null value leaves the PROFILEURL column unset for this node.
								memberLink = null;//default
							} 
							
							String memberId = memberEmails.getString(0);

							Node memberNode = nodeMap.get(memberId);

							if (memberNode == null) {

								memberNode = insituGraph.addNode();
								memberNode.setString(ID, memberId);
								memberNode.setString(NAME, memberNames.getString(0));
								memberNode.setInt(SOCIALWEIGHT, socialWeight);
								memberNode.setString(PROFILEIMG, memberPic);

								if (memberLink != null) {
									memberNode.setString(PROFILEURL, memberLink);
								}

								nodeMap.put(memberId, memberNode);

							}
							groupMembers.add(memberNode);

						}
						

					}
					
					/*
					 * Create Edges between each group member and the group node
					 */
					Iterator<Node> gMembers = groupMembers.iterator();
					while (gMembers.hasNext()) {
						
						Node current = gMembers.next();
						Edge e = insituGraph.addEdge(groupNode, current);
						e.setString(GROUPID, "group" + i);
						// This is set only inside the member loop, so a group with no members gets
						// no groupId value.
						groupNode.setString(GROUPID, "group" + i);
						
						// members belonging to more than one group are marked as shared
						if (current.getDegree() > 1) {
							
							current.setString(GROUPID, "InSituNode");
							
						}else{
							
							current.setString(GROUPID, "group" + i);
							
						}
						
					}
					
					
					// For example, two groups of three and four distinct members give 1 root, 2
					// group and 7 member nodes, with 7 member edges plus 2 root edges.
					Edge socialGroupsEdge = insituGraph.addEdge(socialGroupsNode, groupNode);
					socialGroupsEdge.setString(GROUPID, "InSituNode");
				}
				
				return insituGraph;
				
			}else{
				System.out.println("No suggested groups found.");
				return null;
			}
			
		}
		
		/**
		 * Helper method. Determines whether two nodes are connected
		 * @param nodeA the first Node
		 * @param nodeB the second Node
		 * @return true if nodeA and nodeB are connected
		 */
		public static boolean isConnected(Node nodeA, Node nodeB) {
			
			// The cost is linear in the degree of nodeA.
			Iterator neighbors = nodeA.neighbors();
			Node neighbor;
			
			while(neighbors.hasNext()) {
				neighbor = (Node) neighbors.next();
				if (neighbor.equals(nodeB)) {
					return true;
				}
			}
			
			return false;
			
		}
		
	}

}
