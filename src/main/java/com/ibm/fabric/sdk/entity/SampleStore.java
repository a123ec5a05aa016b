package com.ibm.fabric.sdk.entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.hyperledger.fabric.sdk.Enrollment;

/**
 * 用户存储: 用户序列化后保存在文件中, 已注册或已登记的用户在下次运行时不再重复
 */
public class SampleStore {

	private static Logger logger = Logger.getLogger(SampleStore.class);

	private final File file;

	public SampleStore(File file) {
		this.file = file;
	}

	// 获取用户, 不存在时新建并保存
	public SampleUser getMember(String name, String org) {
		SampleUser user = loadMember(name, org);
		if (user == null) {
			user = new SampleUser(name, org, this);
			saveMember(user);
		}
		return user;
	}

	// 获取用户, 不存在时以密钥文件与证书文件登记
	public SampleUser getMember(String name, String org, String mspId, File privateKeyFile, File certificateFile)
			throws IOException {
		SampleUser user = loadMember(name, org);
		if (user == null) {
			user = new SampleUser(name, org, this);
			user.setMspId(mspId);
			String certificate = new String(Files.readAllBytes(certificateFile.toPath()), "UTF-8");
			try (PEMParser parser = new PEMParser(new FileReader(privateKeyFile))) {
				PrivateKey key = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) parser.readObject());
				user.setEnrollment(new StoreEnrollment(key, certificate));
			}
		}
		return user;
	}

	synchronized void saveMember(SampleUser user) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(user);
			out.close();
			Properties properties = load();
			properties.setProperty(key(user.getName(), user.getOrganization()),
					Base64.getEncoder().encodeToString(bytes.toByteArray()));
			try (OutputStream output = new FileOutputStream(file)) {
				properties.store(output, "");
			}
		} catch (IOException e) {
			logger.error(String.format("保存用户 %s 错误: %s", user.getName(), e.getMessage()));
		}
	}

	private SampleUser loadMember(String name, String org) {
		String value = load().getProperty(key(name, org));
		if (value == null)
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value)))) {
			SampleUser user = (SampleUser) in.readObject();
			user.setStore(this);
			return user;
		} catch (IOException | ClassNotFoundException e) {
			logger.error(String.format("读取用户 %s 错误: %s", name, e.getMessage()));
			return null;
		}
	}

	private Properties load() {
		Properties properties = new Properties();
		if (file.exists()) {
			try (InputStream input = new FileInputStream(file)) {
				properties.load(input);
			} catch (IOException e) {
				logger.error(String.format("读取用户存储文件 %s 错误: %s", file, e.getMessage()));
			}
		}
		return properties;
	}

	private static String key(String name, String org) {
		return "user." + name + org;
	}

	// 由密钥文件与证书构造的登记信息
	static class StoreEnrollment implements Enrollment, Serializable {
		private static final long serialVersionUID = -2784835212445309006L;
		private final PrivateKey key;
		private final String cert;

		StoreEnrollment(PrivateKey key, String cert) {
			this.key = key;
			this.cert = cert;
		}

		@Override
		public PrivateKey getKey() {
			return key;
		}

		@Override
		public String getCert() {
			return cert;
		}
	}
}
