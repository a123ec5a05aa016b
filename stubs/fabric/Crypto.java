// Stands in for a Fabric 1.0 network (test/dev machine without Docker): what cryptogen and configtxgen make,
// EC P-256 CAs and their X.509 v3 certs, the admin files Helper reads, the channel tx, the sample chaincode folder;
// plus ECDSA signing and the check of a creator's signature used by the orderer and the peers.
package fabric;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.hyperledger.fabric.protos.common.Common;
import org.hyperledger.fabric.protos.common.Configtx;
import org.hyperledger.fabric.protos.msp.Identities.SerializedIdentity;
import org.hyperledger.fabric.protos.msp.MspConfig;

import com.google.protobuf.ByteString;

/**
 * Generates the P-256 CAs, identities and certs of the network, writes the admin files and channel
 * tx, and signs and checks SHA256withECDSA signatures. Fabric's signing normalises ECDSA
 * signatures to low S, and its MSPs reject high-S ones. Here sign keeps whatever S the JDK gives,
 * and verify accepts either.
 */
public class Crypto {

	/** An MSP: its CA, and one signing identity issued by that CA (a peer, the orderer or an admin). */
	public static class Identity {
		final String mspId;
		final PrivateKey key;
		final X509Certificate cert;
		final ByteString serialized;

		Identity(String mspId, PrivateKey key, X509Certificate cert) throws Exception {
			this.mspId = mspId;
			this.key = key;
			this.cert = cert;
			serialized = SerializedIdentity.newBuilder().setMspid(mspId)
					.setIdBytes(ByteString.copyFromUtf8(pem("CERTIFICATE", cert.getEncoded()))).build().toByteString();
		}

		byte[] sign(byte[]... parts) throws Exception {
			Signature s = Signature.getInstance("SHA256withECDSA");
			s.initSign(key);
			for (byte[] p : parts)
				s.update(p);
			return s.sign();
		}
	}

	/** CA of one organisation (peer org or orderer org). */
	public static class Ca {
		final String mspId, domain;
		final PrivateKey key;
		final X509Certificate cert;
		Identity admin;

		Ca(String mspId, String domain) throws Exception {
			this.mspId = mspId;
			this.domain = domain;
			KeyPair kp = newKey();
			key = kp.getPrivate();
			cert = issue("ca." + domain, domain, kp.getPublic(), null, kp.getPrivate(), true);
		}

		Identity newIdentity(String cn) throws Exception {
			KeyPair kp = newKey();
			return new Identity(mspId, kp.getPrivate(), issue(cn, domain, kp.getPublic(), cert, key, false));
		}

		/** The MSP value of this org in a channel config. */
		Configtx.ConfigGroup mspGroup() throws Exception {
			MspConfig.FabricMSPConfig f = MspConfig.FabricMSPConfig.newBuilder().setName(mspId)
					.addRootCerts(ByteString.copyFromUtf8(pem("CERTIFICATE", cert.getEncoded())))
					.addAdmins(ByteString.copyFromUtf8(pem("CERTIFICATE", admin.cert.getEncoded()))).build();
			MspConfig.MSPConfig m = MspConfig.MSPConfig.newBuilder().setType(0).setConfig(f.toByteString()).build();
			return Configtx.ConfigGroup.newBuilder().putValues("MSP", Configtx.ConfigValue.newBuilder().setValue(m.toByteString()).build()).build();
		}
	}

	static KeyPair newKey() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(new ECGenParameterSpec("secp256r1"));
		return g.generateKeyPair();
	}

	static X509Certificate issue(String cn, String org, PublicKey pub, X509Certificate issuer, PrivateKey issuerKey, boolean ca) throws Exception {
		X500Principal subject = new X500Principal("CN=" + cn + ",O=" + org + ",C=US");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer == null ? subject : issuer.getSubjectX500Principal(),
				BigInteger.valueOf(now).shiftLeft(16).add(BigInteger.valueOf(cn.hashCode() & 0xffff)), new Date(now - 86400000L), new Date(now + 10 * 365 * 86400000L), subject, pub);
		JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature : KeyUsage.digitalSignature));
		b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(pub));
		if (issuer != null)
			b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(issuer));
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
	}

	static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + "-----\n";
	}

	static byte[] sha256(byte[]... parts) throws Exception {
		MessageDigest d = MessageDigest.getInstance("SHA-256");
		for (byte[] p : parts)
			d.update(p);
		return d.digest();
	}

	/** Checks that creator (a SerializedIdentity) was issued by one of the CAs and signed data; returns its MSP ID. */
	static String verify(List<Ca> cas, ByteString creator, ByteString signature, byte[]... data) throws Exception {
		// Unlike a Fabric MSP, the checks here are only the validity dates and a signature by the
		// key of the CA with the same MSP ID. There is no intermediate chain, revocation list or
		// organisational-unit check.
		SerializedIdentity id = SerializedIdentity.parseFrom(creator);
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(id.getIdBytes().toByteArray()));
		cert.checkValidity();
		Ca ca = cas.stream().filter(c -> c.mspId.equals(id.getMspid())).findFirst().orElseThrow(() -> new SecurityException("unknown MSP " + id.getMspid()));
		cert.verify(ca.cert.getPublicKey());
		Signature s = Signature.getInstance("SHA256withECDSA");
		s.initVerify(cert.getPublicKey());
		for (byte[] p : data)
			s.update(p);
		if (!s.verify(signature.toByteArray()))
			throw new SecurityException("bad signature of " + cert.getSubjectX500Principal());
		return id.getMspid();
	}

	/** cryptogen: the admin of a peer org in the layout Helper reads. */
	static void writeAdmin(Path cryptoConfig, Ca ca) throws Exception {
		Path msp = cryptoConfig.resolve("peerOrganizations/" + ca.domain + "/users/Admin@" + ca.domain + "/msp");
		Files.createDirectories(msp.resolve("keystore"));
		try (DirectoryStream<Path> old = Files.newDirectoryStream(msp.resolve("keystore"))) { // the key of an earlier start
			for (Path f : old)
				Files.delete(f);
		}
		// cryptogen names the key file by the hex SHA-256 of the raw EC point. Here the hash is of
		// the DER-encoded public key, and toString(16) drops leading zero digits, so the name
		// differs from cryptogen's.
		String ski = new BigInteger(1, sha256(ca.admin.cert.getPublicKey().getEncoded())).toString(16);
		write(msp.resolve("keystore/" + ski + "_sk"), pem("PRIVATE KEY", ca.admin.key.getEncoded()));
		write(msp.resolve("signcerts/Admin@" + ca.domain + "-cert.pem"), pem("CERTIFICATE", ca.admin.cert.getEncoded()));
		write(cryptoConfig.resolve("peerOrganizations/" + ca.domain + "/ca/ca." + ca.domain + "-cert.pem"), pem("CERTIFICATE", ca.cert.getEncoded()));
	}

	/** configtxgen: the CONFIG_UPDATE envelope that creates the channel with the given application orgs. */
	static void writeChannelTx(Path file, String channel, List<Ca> orgs) throws Exception {
		// configtxgen's channel tx also carries a read set, the Consortium value and policies.
		// This update holds only the org names, as empty groups under Application.
		Configtx.ConfigGroup.Builder app = Configtx.ConfigGroup.newBuilder().setVersion(1);
		for (Ca o : orgs)
			app.putGroups(o.mspId, Configtx.ConfigGroup.getDefaultInstance());
		Configtx.ConfigUpdate update = Configtx.ConfigUpdate.newBuilder().setChannelId(channel)
				.setWriteSet(Configtx.ConfigGroup.newBuilder().putGroups("Application", app.build())).build();
		Common.ChannelHeader ch = Common.ChannelHeader.newBuilder().setType(Common.HeaderType.CONFIG_UPDATE_VALUE).setChannelId(channel).build();
		Common.Payload p = Common.Payload.newBuilder().setHeader(Common.Header.newBuilder().setChannelHeader(ch.toByteString()))
				.setData(Configtx.ConfigUpdateEnvelope.newBuilder().setConfigUpdate(update.toByteString()).build().toByteString()).build();
		Files.createDirectories(file.getParent());
		Files.write(file, Common.Envelope.newBuilder().setPayload(p.toByteString()).build().toByteArray());
	}

	/** The sample Go chaincode that InstallChaincode packs (the peers run their built-in chaincode in its place). */
	static void writeChaincode(Path dir, String name) throws IOException {
		write(dir.resolve(name + ".go"), "package main\n\n// " + name + ": init; invoke <json with id> stores the json under id; query <{\"id\":...}> returns it.\n"
				+ "import (\n\t\"encoding/json\"\n\t\"github.com/hyperledger/fabric/core/chaincode/shim\"\n\tpb \"github.com/hyperledger/fabric/protos/peer\"\n)\n\n"
				+ "type CC struct{}\n\nfunc (t *CC) Init(stub shim.ChaincodeStubInterface) pb.Response { return shim.Success(nil) }\n\n"
				+ "func (t *CC) Invoke(stub shim.ChaincodeStubInterface) pb.Response {\n\tfn, args := stub.GetFunctionAndParameters()\n"
				+ "\tvar m map[string]interface{}\n\tif len(args) != 1 || json.Unmarshal([]byte(args[0]), &m) != nil {\n\t\treturn shim.Error(\"one json argument expected\")\n\t}\n"
				+ "\tid, _ := m[\"id\"].(string)\n\tswitch fn {\n\tcase \"invoke\":\n\t\tif id == \"\" {\n\t\t\treturn shim.Success([]byte(`{\"retCode\":\"01\",\"retMsg\":\"id missing\"}`))\n\t\t}\n"
				+ "\t\tstub.PutState(id, []byte(args[0]))\n\t\treturn shim.Success([]byte(`{\"retCode\":\"00\",\"id\":\"` + id + `\"}`))\n"
				+ "\tcase \"query\":\n\t\tv, _ := stub.GetState(id)\n\t\tif v == nil {\n\t\t\treturn shim.Error(\"nothing stored under \" + id)\n\t\t}\n\t\treturn shim.Success(v)\n\t}\n"
				+ "\treturn shim.Error(\"unknown function \" + fn)\n}\n\nfunc main() { shim.Start(new(CC)) }\n");
	}

	static void write(Path f, String s) throws IOException {
		Files.createDirectories(f.getParent());
		Files.write(f, s.getBytes(StandardCharsets.UTF_8));
	}
}
