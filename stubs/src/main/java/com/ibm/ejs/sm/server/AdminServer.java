// Stand-in for the admin server: loads the admin repository into memory from a plain XML description,
// binds the repository homes into the name service, runs this node's admin agent and, as the admin
// server does, creates the web server plug-in configuration generator and has it export the files.
//
// Usage: AdminServer <repository.xml> [-markDirty]
//   -markDirty: then runs PluginCfgGenerator's command-line broadcaster and waits for the refresh
//   that it triggers.
// The description:
//   <repository localNode="node">
//     <virtualHost name="..."> <alias>host:port</alias>... </virtualHost>
//     <node name="..."> <server name="..."> <engine name="..." port="..." linkType="0..3"
//         [transportType="0"] [queueName="..."] [cloneIndex="..."]>
//       <group name="..." path="/uri" virtualHost="..."> <servlet name="..."> <uri>[host]/path</uri>...
package com.ibm.ejs.sm.server;

import com.ibm.ejs.sm.agent.AdminAgent;
import com.ibm.ejs.sm.agent.ContainmentPath;
import com.ibm.ejs.sm.agent.ContainmentPathElem;
import com.ibm.ejs.sm.beans.EJBServer;
import com.ibm.ejs.sm.beans.Node;
import com.ibm.ejs.sm.beans.NodeHome;
import com.ibm.ejs.sm.beans.ServletEngine;
import com.ibm.ejs.sm.beans.ServletEngineAttributes;
import com.ibm.ejs.sm.beans.ServletGroup;
import com.ibm.ejs.sm.beans.ServletHome;
import com.ibm.ejs.sm.beans.TypeHome;
import com.ibm.ejs.sm.beans.VirtualHost;
import com.ibm.ejs.sm.beans.VirtualHostAttributes;
import com.ibm.servlet.engine.oselistener.systemsmgmt.PluginCfgGenerator;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdminServer {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: AdminServer <repository.xml> [-markDirty]");
			return;
		}
		PluginCfgGenerator generator = start(args[0]);
		if (args.length > 1 && args[1].equals("-markDirty")) {
			File rules = new File(generator.getRuleFile());
			long written = rules.lastModified();
			PluginCfgGenerator.main(new String[] { System.getProperty("server.root", ".") });
			for (int i = 0; i < 600 && rules.lastModified() == written; i++)
				Thread.sleep(100);
		}
	}

	/**
	 * Loads the description, binds the homes, makes this process the managed server of the local
	 * node and starts the generator. Returns the generator after its first export.
	 */
	public static PluginCfgGenerator start(String descriptionFile) throws Exception {
		if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null)
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.ibm.ejs.ns.jndi.CNInitialContextFactory");
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(descriptionFile)).getDocumentElement();

		Hashtable vhosts = new Hashtable();
		NodeList list = root.getElementsByTagName("virtualHost");
		for (int i = 0; i < list.getLength(); i++) {
			Element vh = (Element)list.item(i);
			VirtualHostAttributes attrs = new VirtualHostAttributes();
			attrs.setAliasList(texts(vh, "alias"));
			vhosts.put(vh.getAttribute("name"), new VirtualHost(vh.getAttribute("name"), attrs));
		}

		NodeHome nodeHome = new NodeHome();
		ServletHome servletHome = new ServletHome();
		NodeList nodes = root.getElementsByTagName("node");
		for (int n = 0; n < nodes.getLength(); n++) {
			Element nd = (Element)nodes.item(n);
			Node node = nodeHome.create(nd.getAttribute("name"));
			NodeList servers = nd.getElementsByTagName("server");
			for (int s = 0; s < servers.getLength(); s++) {
				Element sv = (Element)servers.item(s);
				EJBServer server = new EJBServer(sv.getAttribute("name"), node);
				NodeList engines = sv.getElementsByTagName("engine");
				for (int e = 0; e < engines.getLength(); e++) {
					Element en = (Element)engines.item(e);
					ServletEngine engine = new ServletEngine(en.getAttribute("name"), server, engineAttributes(en));
					NodeList groups = en.getElementsByTagName("group");
					for (int g = 0; g < groups.getLength(); g++) {
						Element gr = (Element)groups.item(g);
						ServletGroup group = new ServletGroup(gr.getAttribute("name"), engine, gr.getAttribute("path"), (VirtualHost)vhosts.get(gr.getAttribute("virtualHost")));
						NodeList servlets = gr.getElementsByTagName("servlet");
						for (int i = 0; i < servlets.getLength(); i++) {
							Element se = (Element)servlets.item(i);
							servletHome.create(se.getAttribute("name"), group, texts(se, "uri"));
						}
					}
				}
			}
		}

		String nodeName = root.getAttribute("localNode");
		ManagedServer server = new ManagedServer(nodeName);
		InitialContext ctx = new InitialContext();
		ctx.rebind(server.qualifyRepositoryHomeName("NodeHome"), nodeHome);
		ctx.rebind(server.qualifyRepositoryHomeName("ServletHome"), servletHome);
		ctx.rebind(server.qualifyRepositoryHomeName("TypeHome"), new TypeHome());
		// Command-line tools such as PluginCfgGenerator.main look the node home up by its plain name.
		ctx.rebind("NodeHome", nodeHome);
		ManagedServer.instance = server;

		AdminAgent agent = new AdminAgent();
		Node node = nodeHome.findByName(nodeName, true);
		node.setAdminAgent(agent);
		PluginCfgGenerator generator = new PluginCfgGenerator();
		ContainmentPath path = new ContainmentPath(node.getActiveObjectContainmentPath());
		path.addElement(ContainmentPathElem.fromString("ActivePluginCfgGenerator:cfgGen:15:1"));
		agent.registerActiveObject(path, generator);
		generator.exportPluginCfg();
		return generator;
	}

	/**
	 * After this the process no longer runs as a managed server.
	 */
	public static void stop() {
		ManagedServer.instance = null;
	}

	private static ServletEngineAttributes engineAttributes(Element en) {
		ServletEngineAttributes attrs = new ServletEngineAttributes();
		String type = en.getAttribute("transportType");
		attrs.setTransportType(type.length() == 0 ? 0 : Integer.parseInt(type));
		attrs.setTransportPort(Integer.parseInt(en.getAttribute("port")));
		Hashtable transport = new Hashtable();
		String[] names = { "linkType", "queueName", "cloneIndex" };
		for (int i = 0; i < names.length; i++) {
			if (en.hasAttribute(names[i]))
				transport.put(names[i], en.getAttribute(names[i]));
		}
		attrs.setTransportAttributes(transport);
		return attrs;
	}

	private static Vector texts(Element parent, String tag) {
		Vector v = new Vector();
		NodeList list = parent.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++)
			v.addElement(list.item(i).getTextContent().trim());
		return v;
	}
}
