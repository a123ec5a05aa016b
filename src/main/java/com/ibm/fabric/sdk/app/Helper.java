/*
 * Keeps process-wide static state for talking to a Hyperledger Fabric network: the organisation
 * list, one HFClient, a user store, a cache of open channels and caches of chaincode info.
 * setupConfig builds that state, and the getters and checkConfig rebuild it when any part is null;
 * clearConfig shuts down cached channels and nulls everything. restoreChannel rebuilds a Channel
 * object from configuration, enrolling users for each organisation through setUserForOrg and
 * adding orderers, reachable peers and event hubs. Channel names, organisations per channel and
 * chaincode info are kept in a file by Java serialization of a SampleNetwork; each setter reads
 * that file, changes one part and writes the whole object back. restoreChannel only rebuilds a
 * channel whose name is already recorded in that file, for example by an earlier setChannel call.
 */
package com.ibm.fabric.sdk.app;

import static java.lang.String.format;

import com.ibm.fabric.sdk.entity.SampleNetwork;
import com.ibm.fabric.sdk.entity.SampleOrg;
import com.ibm.fabric.sdk.entity.SampleStore;
import com.ibm.fabric.sdk.entity.SampleUser;
import com.ibm.fabric.sdk.service.util.PropertiesUtil;
import com.ibm.fabric.sdk.service.util.ValidateUtil;
import com.ibm.fabric.sdk.util.ConfigHelper;
import com.ibm.fabric.sdk.util.ConfigUtil;
import com.ibm.fabric.sdk.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.EventHub;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.exception.CryptoException;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.hyperledger.fabric.sdk.security.CryptoSuite;
import org.hyperledger.fabric_ca.sdk.HFCAClient;
import org.hyperledger.fabric_ca.sdk.RegistrationRequest;

public class Helper {

	private static Logger logger = Logger.getLogger(Helper.class);

	private static final String networkName = "UchainNetwork";
	private static final ConfigUtil Config = ConfigUtil.getConfig();
	private static final ConfigHelper configHelper = new ConfigHelper();

	/**
	 * Null before setupConfig runs and after clearConfig; getClient, getOrgs and getOrg call
	 * checkConfig to rebuild them on demand.
	 */
	private static Collection<SampleOrg> Orgs;
	private static HFClient Client;
	/**
	 * Cache of channel name to initialized Channel. clearConfig sets it to null and
	 * getChannelForOrg recreates an empty map.
	 */
	private static Map<String, Channel> Channels = new HashMap<>();

	/**
	 * In-memory copies of the persisted chaincode maps: channel name to (chaincode key, full info
	 * string), where the key is the text before the first '#'. They are filled only by
	 * setChaincodesInfoForChannel and are not reloaded from the file, so reads fall back to the
	 * file.
	 */
	private static Map<String, Map<String, String>> InstalledChaincodes = new HashMap<>();
	private static Map<String, Map<String, String>> InstantiatedChaincodes = new HashMap<>();

	private static SampleStore Store; // Users significant info
	
	/**
	 * Resets and customizes the ledger configuration before reading the organisations, so the
	 * organisation list reflects the customized settings. Channels and the chaincode caches are
	 * left as they are.
	 */
	public static void setupConfig() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException,
			MalformedURLException, CryptoException, InvalidArgumentException {
		// 配置账本配置文件路径
		configHelper.clearConfig();
	    configHelper.customizeConfig();
		// 组织列表信息
		Orgs = Config.getOrgs();

		// With the CA setting off, no organisation gets a CA client, and setUserForOrg then uses
		// only the admin read from the crypto-config files.
		if (Config.getCASetting()) {
			for (SampleOrg org : Orgs) {
				// 根据证书颁发地址，创建 HFCAClient
				org.setCAClient(HFCAClient.createNewInstance(org.getCALocation(), org.getCAProperties()));
			}
		}

		// 初始化 hfClient
		Client = HFClient.createNewInstance();
		// The crypto suite is set before the client is used to build channels, orderers or peers.
		Client.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
		
		// 设置用户存储文件
		PropertiesUtil.getInstance();
		File storeFile = new File(PropertiesUtil.getKeyValueStoreFile());
		// The store is backed by the key-value file named in the properties; members fetched later
		// through Store come from it.
		Store = new SampleStore(storeFile);
	}
	
	/**
	 * Rebuilds everything when any one of the three parts is null. It clears first, so cached
	 * channels are shut down even if only one part was missing.
	 */
	public static void checkConfig() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException,
			MalformedURLException, CryptoException, InvalidArgumentException {
		if (Orgs == null || Client == null || Store == null) {
			clearConfig();
			setupConfig();
		}
	}

	/**
	 * Every cached channel is shut down with force before the map is dropped; afterwards all
	 * static state, including both chaincode caches, is null until rebuilt.
	 */
	public static void clearConfig() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
				configHelper.clearConfig();
		// 强制释放 channel 资源
		if (Channels != null && Channels.size() != 0) {
			for (Entry<String, Channel> clEntry : Channels.entrySet())
				clEntry.getValue().shutdown(true);
		}
		
		Orgs = null;
		Client = null;
		Channels = null;
		InstalledChaincodes = null;
		InstantiatedChaincodes = null;
		Store = null;
	}

	// 为某个组织的某个用户注册并登记，用于后续操作的授权信息
	public static void setUserForOrg(String userName, SampleOrg org) throws Exception {

		String orgname = org.getName();
		String mspid = org.getMSPID();
		String orgDomainName = org.getDomainName();

		SampleUser peerOrgAdmin = Store.getMember(orgname + "Admin", orgname, mspid,
				Util.findFileSk(Paths.get(Config.getCryptoConfigPath(), "peerOrganizations", orgDomainName, format("/users/Admin@%s/msp/keystore", orgDomainName)).toFile()),
				Paths.get(Config.getCryptoConfigPath(), "peerOrganizations", orgDomainName, format("/users/Admin@%s/msp/signcerts/Admin@%s-cert.pem", orgDomainName, orgDomainName)).toFile());
		
		// The peer admin is set on the organisation in both branches; restoreChannel uses it as
		// the user context when building channels.
		org.setPeerAdmin(peerOrgAdmin);

		if (Config.getCASetting()) {
			HFCAClient ca = org.getCAClient();

			// 设置加密算法
			ca.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
			// The CA admin is enrolled only if the stored member is not already enrolled, using
			// the fixed secret given here; the enrolled admin then registers other users.
			SampleUser admin = Store.getMember(ConfigUtil.getAdminName(), orgname);
			if (!admin.isEnrolled()) { // ·检查如果用户没有被 CA 服务器登记，则向 CA 管理员进行登记
				admin.setEnrollment(ca.enroll(admin.getName(), "adminpw"));
				admin.setMspId(mspid);
			}

			org.setAdmin(admin); // ·把组织成员 admin 作为连接通道的管理员。

			SampleUser user = Store.getMember(userName, org.getName());
			// For the admin name itself, registration and enrollment are skipped and the member
			// fetched from the store is added as the organisation user.
			if (!userName.equals(ConfigUtil.getAdminName())) { // 如果不是admin用户，就注册一个普通用户。
				if (!user.isRegistered()) { // ·检查如果用户没有注册，则由 admin 向 CA 服务器注册
					// The affiliation comes from the MSP id. For example, "Org1MSP" becomes
					// "org1msp", then "org1" after every "msp" is removed, giving
					// "org1.department1".
					String affiliation = mspid.toLowerCase().replace("msp", "").trim() + ".department1";
					RegistrationRequest rr = new RegistrationRequest(user.getName(), affiliation);
					// Registration returns the enrollment secret, which is kept on the user so the
					// enroll call below can use it.
					user.setEnrollmentSecret(ca.register(rr, admin));
				}
				if (!user.isEnrolled()) { // ·检查如果用户尚未被 CA 服务器登记，则申请enrollment证书。
					user.setEnrollment(ca.enroll(user.getName(), user.getEnrollmentSecret()));
					user.setMspId(mspid);
				}
			}
			// The user is added in every CA case, whether or not it was newly registered or
			// enrolled in this call.
			org.addUser(user); // ·把组织成员 user 作为连接通道的用户。

		} else {
			// Without a CA, the userName argument is not used; the crypto-config admin serves as
			// both admin and user of the organisation.
			org.setAdmin(peerOrgAdmin); // · 把组织成员作为连接通道的管理员。
			org.addUser(peerOrgAdmin); // · 把组织成员作为连接通道的用户。
		}
	}

		
	// 恢复已存在的通道
	public static Channel restoreChannel(String channelName, HFClient client, SampleOrg org, String userName) throws Exception {
		
		// Returns null unless the serialized network file already lists this channel name.
		if(! checkChannel(channelName))
			return null;
		logger.info(String.format("恢复通道 - 开始"));
		
		// When the configuration names no organisations, only the organisation passed in is used.
		String[] orgs = Config.getOrgNames(); // 获取所有参与交易的组织
		if (orgs == null || orgs.length == 0) {
			orgs = new String[]{org.getName()};
		}

		// 设置连接通道的用户信息，注册并登记组织成员（即用户）
		setUserForOrg(userName, org);

		// 设置创建通道的用户为 admin
		client.setUserContext(org.getPeerAdmin());

		// 重新创建新通道
		Channel newChannel = client.newChannel(channelName);

		// 为通道添加排序节点
		for (String orderName : org.getOrdererNames()) {
			// Orderers come only from the organisation passed in. Each orderer gets a 5-minute
			// keepalive time, an 8-second keepalive timeout and the configured orderer wait time,
			// put into whatever Properties the configuration returns.
			Properties ordererProperties = Config.getOrdererProperties(orderName);
			if (ordererProperties == null) {
				ordererProperties = new Properties();
			}
			ordererProperties.put("grpc.NettyChannelBuilderOption.keepAliveTime", new Object[] { 5L, TimeUnit.MINUTES });
			ordererProperties.put("grpc.NettyChannelBuilderOption.keepAliveTimeout", new Object[] { 8L, TimeUnit.SECONDS });
			ordererProperties.put("ordererWaitTimeMilliSecs", Long.toString(ConfigUtil.getOrdererWaitTime()));

			newChannel.addOrderer(client.newOrderer(orderName, org.getOrdererLocation(orderName), ordererProperties));
		}

		// The passed organisation is set up once above and again here if it appears in the list.
		// Each organisation's peer admin becomes the client's user context before its peers are
		// created.
		for (String orgName : orgs) {
			SampleOrg o = getOrg(orgName);

			// 设置连接通道的用户信息
			setUserForOrg(userName, o);

			// 设置创建通道的用户为 admin
			client.setUserContext(o.getPeerAdmin());

			// 用于检测 peer 节点是否已加入通道
			Set<String> peerNames = new HashSet<String>();

			// 当前组织所包含的所有 peers
			for (String peerName : o.getPeerNames()) {
				String peerLocation = o.getPeerLocation(peerName);
				
				boolean connectable = ValidateUtil.isHostConnectable(peerLocation.split(":")[1].replace("//", ""), Integer.parseInt(peerLocation.split(":")[2]));
				if(!connectable) continue;
				
				Properties peerProperties = Config.getPeerProperties(peerName);
				if (peerProperties == null) {
					peerProperties = new Properties();
				}

				peerProperties.put("grpc.NettyChannelBuilderOption.keepAliveTime", new Object[] { 5L, TimeUnit.MINUTES });
				peerProperties.put("grpc.NettyChannelBuilderOption.keepAliveTimeout", new Object[] { 8L, TimeUnit.SECONDS });
				// Raises the largest inbound gRPC message accepted from this peer to 9,000,000
				// bytes.
				peerProperties.put("grpc.NettyChannelBuilderOption.maxInboundMessageSize", 9000000);
				Peer peer = client.newPeer(peerName, peerLocation, peerProperties);

				// 加入通道
				newChannel.addPeer(peer);
				// 把每个节点加入组织
				o.addPeer(peer);

				// Records only peers that were reachable and added, so the event-hub loop below
				// can skip hubs on peers that were left out.
				peerNames.add(peerName);
			}

			// 当前组织所包含的事件 Hubs
			for (String eventHubName : o.getEventHubNames()) {
				// An event hub is added only when its name matches a peer added above, so event
				// hub names must equal peer names.
				if (peerNames.contains(eventHubName)) {
					Properties eventHubProperties = Config.getEventHubProperties(eventHubName);
					if (eventHubProperties == null) {
						eventHubProperties = new Properties();
					}

					eventHubProperties.put("grpc.NettyChannelBuilderOption.keepAliveTime", new Object[] { 5L, TimeUnit.MINUTES });
					eventHubProperties.put("grpc.NettyChannelBuilderOption.keepAliveTimeout", new Object[] { 8L, TimeUnit.SECONDS });
					EventHub eventHub = client.newEventHub(eventHubName, o.getEventHubLocation(eventHubName),
							eventHubProperties);

					// 加入通道
					newChannel.addEventHub(eventHub);
				}
			}

			// Runs at the end of each organisation's pass, so it is called once per organisation,
			// with the peers added so far.
			newChannel.initialize();
		}
		
		// Caches the channel; the name is already in the file because checkChannel passed.
		setChannel(channelName, newChannel);
		logger.info(String.format("恢复通道 - 结束"));

		return newChannel;
	}

	/**
	 * Reads the file on every call. On the first run, deserialize writes an empty network file, so
	 * the result is false.
	 */
	public static boolean checkChannel(String channelName) throws Exception {
		Set<String> channelNames = deserialize().getChannels();
		return channelNames.contains(channelName);
	}
	
	public static HFClient getClient() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException,
			MalformedURLException, CryptoException, InvalidArgumentException {
		if (Client == null)
			checkConfig();
		return Client;
	}

	public static Collection<SampleOrg> getOrgs() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException,
			MalformedURLException, CryptoException, InvalidArgumentException {
		if (Orgs == null)
			checkConfig();
		return Orgs;
	}

	public static SampleOrg getOrg(String orgName) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException,
			MalformedURLException, CryptoException, InvalidArgumentException {
		// Matches loaded organisations by exact name; if none matches, including a null name, the
		// lookup falls through to ConfigUtil.getSDKOrg.
		if (Orgs == null)
			checkConfig();
		
		SampleOrg targetOrg = null;
		for(SampleOrg org : Orgs){
			if(org.getName().equals(orgName)){
				targetOrg = org;
			break;
		}
		}
		return targetOrg != null ? targetOrg : ConfigUtil.getSDKOrg(orgName);
	}

	/**
	 * With forCheck set, only the cache is consulted and the result may be null. Otherwise a cache
	 * miss triggers restoreChannel, which itself returns null for unrecorded names.
	 */
	public static Channel getChannelForOrg(String channelName, String orgName, boolean forCheck, String userName) throws Exception {
		if (Channels == null) {
			Channels = new HashMap<>();
		}
		if (forCheck)
			return Channels.get(channelName);
		return Channels.get(channelName) != null ? 
				Channels.get(channelName) : restoreChannel(channelName, getClient(), getOrg(orgName), userName);
	}
	
	public static void setChannel(String channelName, Channel channel) throws Exception {
		// Only an uncached name is stored; if a channel is already cached under this name, the
		// argument is ignored and nothing is written. The check also recreates Channels when it is
		// null.
		if(getChannelForOrg(channelName, null, true, null) == null){
			Channels.put(channelName, channel);
			
			// Each part comes from a separate read of the same file, so all four parts reflect one
			// stored state; the whole network is then written back with only the name set changed.
			Set<String> channelNames = deserialize().getChannels();
			Map<String, Set<String>> channelOrgsMap = deserialize().getChannelOrgsMap();
			Map<String, Map<String, String>> channelInstalledChaincodesInfoMap = deserialize()
					.getChannelInstalledChaincodesInfoMap();
			Map<String, Map<String, String>> channelInstantiatedChaincodesInfoMap = deserialize()
					.getChannelInstantiatedChaincodesInfoMap();
			
			if(!channelNames.contains(channelName))
				channelNames.add(channelName);
			
			serialize(new SampleNetwork(channelNames, channelOrgsMap, channelInstalledChaincodesInfoMap,
					channelInstantiatedChaincodesInfoMap));
		}
	}
	
	/**
	 * Only acts for recorded channels: it adds the organisation to that channel's stored set, or
	 * starts a new set holding just this organisation when the channel has no set or an empty one.
	 */
	public static void setOrgsForChannel(String channelName, String orgName) throws Exception {
		
		if(checkChannel(channelName)){
			Set<String> channelNames = deserialize().getChannels();
			Map<String, Set<String>> channelOrgsMap = deserialize().getChannelOrgsMap();
			Map<String, Map<String, String>> channelInstalledChaincodesInfoMap = deserialize()
					.getChannelInstalledChaincodesInfoMap();
			Map<String, Map<String, String>> channelInstantiatedChaincodesInfoMap = deserialize()
					.getChannelInstantiatedChaincodesInfoMap();
			
			Set<String> orgNames = new HashSet<>();
			// The loop only locates the entry for channelName; removing and re-putting the same
			// key leaves the map as if the set had been changed in place.
			if (channelOrgsMap.size() > 0 && channelOrgsMap.get(channelName) != null && channelOrgsMap.get(channelName).size() > 0) {
				for (Entry<String, Set<String>> channelOrgs : channelOrgsMap.entrySet()) {
					String channelKey = channelOrgs.getKey();
					Set<String> orgsVal = channelOrgs.getValue();
					if (channelKey.equals(channelName)) {
						if (!orgsVal.contains(orgName)) {
							orgsVal.add(orgName);
							channelOrgsMap.remove(channelKey);
							channelOrgsMap.put(channelKey, orgsVal);
							break;
						} else {
							break;
						}
					}
				}
			} else {
				orgNames.add(orgName);
				channelOrgsMap.put(channelName, orgNames);
			}
			serialize(new SampleNetwork(channelNames, channelOrgsMap, channelInstalledChaincodesInfoMap,
					channelInstantiatedChaincodesInfoMap));
		}
		
	}
	
	/**
	 * Returns the set read from the file, or a new empty set when the channel is unrecorded or has
	 * no entry. Changes to the returned set are not written back.
	 */
	public static Set<String> getOrgsForChannel(String channelName) throws Exception{
		Set<String> orgNames = new HashSet<>();
		if(checkChannel(channelName)){
			Map<String, Set<String>> channelOrgsMap = deserialize()
					.getChannelOrgsMap();
			for (Entry<String, Set<String>> channelOrgs : channelOrgsMap.entrySet()) {
				String channelKey = channelOrgs.getKey();
				Set<String> orgsVal = channelOrgs.getValue();
				if (channelKey.equals(channelName)) {
					orgNames = orgsVal;
					break;
				}
			}
		}
		return orgNames;
	}
	
	/**
	 * The map key is the chaincode info up to the first '#', e.g. "mycc#1.0" is stored as "mycc"
	 * -> "mycc#1.0", or the whole string if there is no '#'. A later call with the same key
	 * replaces the value. Any type other than "Installed" is treated as instantiated.
	 */
	public static void setChaincodesInfoForChannel(String channelName, String chaincodeInfo, String type) throws Exception {
		if(checkChannel(channelName)){
			Set<String> channelNames = deserialize().getChannels();
			Map<String, Set<String>> channelOrgsMap = deserialize().getChannelOrgsMap();
			Map<String, Map<String, String>> channelInstalledChaincodesInfoMap = deserialize()
					.getChannelInstalledChaincodesInfoMap();
			Map<String, Map<String, String>> channelInstantiatedChaincodesInfoMap = deserialize()
					.getChannelInstantiatedChaincodesInfoMap();
			
			// This variable is reused for the in-memory cache below. When that cache has no entry
			// for the channel, the same map object just put into the file-bound map is stored in
			// the cache too, so the two share one instance.
			Map<String, String> chaincodeInfoMap = new HashMap<>();
			if(type.equals("Installed")){
				if(channelInstalledChaincodesInfoMap.size() > 0 && channelInstalledChaincodesInfoMap.get(channelName) != null && channelInstalledChaincodesInfoMap.get(channelName).size() > 0){
					if(!channelInstalledChaincodesInfoMap.get(channelName).containsKey(chaincodeInfo.split("#")[0])){
						chaincodeInfoMap = channelInstalledChaincodesInfoMap.get(channelName);
						chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
						channelInstalledChaincodesInfoMap.remove(channelName);
						channelInstalledChaincodesInfoMap.put(channelName, chaincodeInfoMap);
					}else{
						chaincodeInfoMap = channelInstalledChaincodesInfoMap.get(channelName);
						chaincodeInfoMap.remove(chaincodeInfo.split("#")[0]);
						chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
						channelInstalledChaincodesInfoMap.remove(channelName);
						channelInstalledChaincodesInfoMap.put(channelName, chaincodeInfoMap);
					}
				}else{
					chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
					channelInstalledChaincodesInfoMap.put(channelName, chaincodeInfoMap);
				}
				
				// clearConfig leaves this cache null, so it is recreated here on first use.
				if(InstalledChaincodes == null){
					InstalledChaincodes = new HashMap<>();
				}
				if(InstalledChaincodes.size() > 0 && InstalledChaincodes.get(channelName) != null && InstalledChaincodes.get(channelName).size() > 0){
					if(!InstalledChaincodes.get(channelName).containsKey(chaincodeInfo.split("#")[0])){
						chaincodeInfoMap = InstalledChaincodes.get(channelName);
						chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
						InstalledChaincodes.remove(channelName);
						InstalledChaincodes.put(channelName, chaincodeInfoMap);
					}else{
						chaincodeInfoMap = InstalledChaincodes.get(channelName);
						chaincodeInfoMap.remove(chaincodeInfo.split("#")[0]);
						chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
						InstalledChaincodes.remove(channelName);
						InstalledChaincodes.put(channelName, chaincodeInfoMap);
					}
				}else{
					chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
					InstalledChaincodes.put(channelName, chaincodeInfoMap);
				}
				
				
			}else{
				// The instantiated branch mirrors the installed one exactly, only with the other
				// file map and cache.
				if(channelInstantiatedChaincodesInfoMap.size() > 0 && channelInstantiatedChaincodesInfoMap.get(channelName) != null && channelInstantiatedChaincodesInfoMap.get(channelName).size() > 0){
					if(!channelInstantiatedChaincodesInfoMap.get(channelName).containsKey(chaincodeInfo.split("#")[0])){
						chaincodeInfoMap = channelInstantiatedChaincodesInfoMap.get(channelName);
						chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
						channelInstantiatedChaincodesInfoMap.remove(channelName);
						channelInstantiatedChaincodesInfoMap.put(channelName, chaincodeInfoMap);
					}else{
						chaincodeInfoMap = channelInstantiatedChaincodesInfoMap.get(channelName);
						chaincodeInfoMap.remove(chaincodeInfo.split("#")[0]);
						chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
						channelInstantiatedChaincodesInfoMap.remove(channelName);
						channelInstantiatedChaincodesInfoMap.put(channelName, chaincodeInfoMap);
					}
				}else{
					chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
					channelInstantiatedChaincodesInfoMap.put(channelName, chaincodeInfoMap);
				}
				
				if(InstantiatedChaincodes == null){
					InstantiatedChaincodes = new HashMap<>();
				}
				if(InstantiatedChaincodes.size() > 0 && InstantiatedChaincodes.get(channelName) != null && InstantiatedChaincodes.get(channelName).size() > 0){
					if(!InstantiatedChaincodes.get(channelName).containsKey(chaincodeInfo.split("#")[0])){
						chaincodeInfoMap = InstantiatedChaincodes.get(channelName);
						chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
						InstantiatedChaincodes.remove(channelName);
						InstantiatedChaincodes.put(channelName, chaincodeInfoMap);
					}else{
						chaincodeInfoMap = InstantiatedChaincodes.get(channelName);
						chaincodeInfoMap.remove(chaincodeInfo.split("#")[0]);
						chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
						InstantiatedChaincodes.remove(channelName);
						InstantiatedChaincodes.put(channelName, chaincodeInfoMap);
					}
				}else{
					chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
					InstantiatedChaincodes.put(channelName, chaincodeInfoMap);
				}
			}
			// Only the map for the chosen type has changed; the other three parts are written back
			// as they were read.
			serialize(new SampleNetwork(channelNames, channelOrgsMap, channelInstalledChaincodesInfoMap,
					channelInstantiatedChaincodesInfoMap));
		}
		
	}
	
	/**
	 * Returns null when the channel is unrecorded, the type is neither "Installed" nor
	 * "Instantiated", or the key is found in neither place. The in-memory cache is checked first
	 * and the file second, so entries set before a restart are still found.
	 */
	public static String getChaincodesInfoForChannel(String channelName, String chaincodeName, String type) throws Exception{
		String chaincodeInfo = null;
		if(checkChannel(channelName)){
			if(type.equals("Installed") && InstalledChaincodes != null && InstalledChaincodes.size() > 0 && InstalledChaincodes.get(channelName) != null && InstalledChaincodes.get(channelName).size() > 0 && 
					InstalledChaincodes.get(channelName).containsKey(chaincodeName))
				chaincodeInfo = InstalledChaincodes.get(channelName).get(chaincodeName);
			else if(type.equals("Instantiated") && InstantiatedChaincodes != null && InstantiatedChaincodes.size() > 0 && InstantiatedChaincodes.get(channelName) != null && InstantiatedChaincodes.get(channelName).size() > 0 &&
					InstantiatedChaincodes.get(channelName).containsKey(chaincodeName))
				chaincodeInfo = InstantiatedChaincodes.get(channelName).get(chaincodeName);
			else{
				Map<String, Map<String, String>> channelInstalledChaincodesInfoMap = deserialize()
						.getChannelInstalledChaincodesInfoMap();
				Map<String, Map<String, String>> channelInstantiatedChaincodesInfoMap = deserialize()
						.getChannelInstantiatedChaincodesInfoMap();
				if(type.equals("Installed") && channelInstalledChaincodesInfoMap != null && channelInstalledChaincodesInfoMap.size() > 0 && channelInstalledChaincodesInfoMap.get(channelName) != null && 
				channelInstalledChaincodesInfoMap.get(channelName).size() > 0 && channelInstalledChaincodesInfoMap.get(channelName).containsKey(chaincodeName))
					chaincodeInfo = channelInstalledChaincodesInfoMap.get(channelName).get(chaincodeName);
				else if(type.equals("Instantiated") && channelInstantiatedChaincodesInfoMap != null && channelInstantiatedChaincodesInfoMap.size() > 0 && channelInstantiatedChaincodesInfoMap.get(channelName) != null &&
				channelInstantiatedChaincodesInfoMap.get(channelName).size() > 0 && channelInstantiatedChaincodesInfoMap.get(channelName).containsKey(chaincodeName))
					chaincodeInfo = channelInstantiatedChaincodesInfoMap.get(channelName).get(chaincodeName);
			}
		}
		return chaincodeInfo;
	}
	
	/**
	 * Overwrites the network file with the whole object, so the last write wins. It is
	 * synchronized on the class together with deserialize.
	 */
	private static synchronized void serialize(SampleNetwork sampleNetwork) throws IOException {
		// 获取网络文件
		PropertiesUtil.getInstance();
		String serializedFilePath = PropertiesUtil.getSerializedNetworkFile();
		FileOutputStream fileOut = new FileOutputStream(serializedFilePath);
		ObjectOutputStream out = new ObjectOutputStream(fileOut);
		out.writeObject(sampleNetwork);
		out.close();
		fileOut.close();
	}

	/**
	 * If the file does not exist yet, an empty network is written first so the read below always
	 * finds a file. The nested serialize call re-enters the same class lock. Each call returns a
	 * freshly read object graph, so changes are kept only by passing the result to serialize.
	 */
	private static synchronized SampleNetwork deserialize() throws IOException, ClassNotFoundException {
		// 获取网络文件
		PropertiesUtil.getInstance();
		String serializedFilePath = PropertiesUtil.getSerializedNetworkFile();
		SampleNetwork sampleNetwork = null;
		File file = new File(serializedFilePath);
		if (!file.exists()) {
			Set<String> channelNames = new HashSet<>();
			Map<String, Set<String>> channelOrgsMap = new HashMap<>();
			Map<String, Map<String, String>> channelInstalledChaincodesInfoMap = new HashMap<>();
			Map<String, Map<String, String>> channelInstantiatedChaincodesInfoMap = new HashMap<>();
			serialize(new SampleNetwork(channelNames, channelOrgsMap, channelInstalledChaincodesInfoMap,
					channelInstantiatedChaincodesInfoMap));
		}
		FileInputStream fileIn = new FileInputStream(serializedFilePath);
		ObjectInputStream in = new ObjectInputStream(fileIn);
		sampleNetwork = (SampleNetwork) in.readObject();
		in.close();
		fileIn.close();
		return sampleNetwork;
	}

}
