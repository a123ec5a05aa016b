// Stands in for a Fabric 1.0 network (test/dev machine without Docker): starts it on the locations that the project's
// network config names, after playing cryptogen and configtxgen once (files under the configured paths):
// an orderer, the peers with their event hubs, and a fabric-ca (CaServer) per org. Everything else lives in memory.
// Run from the repository root: java -cp ... fabric.FabricNetwork
package fabric;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import io.grpc.BindableService;
import io.grpc.netty.NettyServerBuilder;

public class FabricNetwork {

	/** start.sh probes the ports with a bare newline: not worth gRPC's stack trace each time. */
	private static final Logger TRANSPORT_LOG = Logger.getLogger("io.grpc.netty.NettyServerTransport");

	public static void main(String[] a) throws Exception {
		TRANSPORT_LOG.setLevel(Level.OFF);
		Security.addProvider(new BouncyCastleProvider()); // as in the SDK: BouncyCastle reads the CSRs' EC keys by OID
		Properties sdk = load("src/main/resources/sdkservice.properties");
		String base = sdk.getProperty("BASE_PATH", "");
		Properties net = load(base + sdk.getProperty("NETWORK_CONFIG_FILE"));
		Properties par = load(base + sdk.getProperty("PARAMETER_CONFIG_FILE"));
		Path crypto = Paths.get(base + net.getProperty("CRYPTO_CONFIG_PATH"));

		List<Crypto.Ca> orgs = new ArrayList<>();
		TreeSet<String> orderers = new TreeSet<>();
		for (String org : net.getProperty("ORGS").split(",")) {
			String p = "org." + org.trim() + ".", domain = net.getProperty(p + "domname");
			Crypto.Ca ca = new Crypto.Ca(net.getProperty(p + "mspid"), domain);
			ca.admin = ca.newIdentity("Admin@" + domain);
			Crypto.writeAdmin(crypto, ca);
			orgs.add(ca);
			orderers.add(net.getProperty(p + "orderer_locations"));
		}
		// Only the first orderer location is served; any other orderer named in the config gets no
		// server.
		String orderer = orderers.first().split(",")[0], ordererName = orderer.split("@")[0];
		Crypto.Ca ordererCa = new Crypto.Ca("OrdererMSP", ordererName.substring(ordererName.indexOf('.') + 1));
		ordererCa.admin = ordererCa.newIdentity("Admin@" + ordererCa.domain);
		Orderer o = new Orderer(ordererCa, ordererName, orgs);
		serve(orderer, o);

		for (int i = 0; i < orgs.size(); i++) {
			String p = "org." + net.getProperty("ORGS").split(",")[i].trim() + ".";
			Crypto.Ca ca = orgs.get(i);
			CaServer.start(URI.create(net.getProperty(p + "ca_location")).getPort(), ca.key, ca.cert);
			for (String location : net.getProperty(p + "peer_locations").split(",")) {
				String name = location.split("@")[0].trim();
				Peer peer = new Peer(name, ca.newIdentity(name), o);
				o.peers.add(peer);
				serve(location, peer);
				for (String hub : net.getProperty(p + "eventhub_locations").split(","))
					if (hub.split("@")[0].trim().equals(name))
						serve(hub, peer.hub);
			}
		}

		// configtxgen: a channel tx per configured channel; the chaincode sources that InstallChaincode packs
		for (String channel : par.getProperty("CHANNEL_NAMES").split(",")) {
			Crypto.writeChannelTx(Paths.get(base + sdk.getProperty("ARTIFACTS_PATH"), "channel", channel.trim() + ".tx"), channel.trim(), orgs);
			for (String info : par.getProperty("CHAINCODE_INFOS." + channel.trim(), "").split(","))
				if (info.split("#").length == 3)
					Crypto.writeChaincode(Paths.get(base + sdk.getProperty("GO_PATH"), "src", info.split("#")[1].trim()), info.split("#")[0].trim());
		}
		System.out.println("Fabric stand-in ready");
		Thread.currentThread().join(); // the gRPC threads are daemons
	}

	private static Properties load(String file) throws Exception {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	/** Serves one gRPC service at name@grpc://host:port on the loopback address. */
	private static void serve(String location, BindableService service) throws Exception {
		int port = URI.create(location.split("@")[1].trim()).getPort();
		NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)).addService(service).build().start();
		System.out.println("serving " + location.trim());
	}
}
