package com.ibm.fabric.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ibm.fabric.sdk.entity.SampleStore;
import com.ibm.fabric.sdk.service.entity.Result;
import com.ibm.fabric.sdk.service.util.JacksonUtil;
import com.ibm.fabric.sdk.service.util.PropertiesUtil;

/**
 * 各接口按用户的顺序经 Router 调用 stubs/ 启动的网络 (全新网络), 然后是代码检查的错误
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RouterTest {

	private static final String CHANNEL = "mychannel";
	private static final String ORG = "peerOrg1";
	private static final String USER = "user1";
	private static String txId;

	private static String route(String method, String function, String json, String path) {
		return Router.routeMethods(method, ORG, USER, function, json, path);
	}

	private static String value(String json, String key) {
		return JacksonUtil.extractJsonValue(json, key);
	}

	private static void assertSuccess(String json) {
		assertEquals(json, "00", value(json, "result"));
	}

	private static void assertFailure(String json, String errorId) {
		assertEquals(json, "11", value(json, "result"));
		assertTrue(json, value(json, "errors").contains("\"code\":\"" + errorId + "\""));
	}

	private static String errorId(String key) {
		return PropertiesUtil.getInstance().getErrId(key);
	}

	@Test
	public void a01_enrollUser() throws Exception {
		assertSuccess(Router.routeMethods("EnrollUser"));
		SampleStore store = new SampleStore(new File(PropertiesUtil.getKeyValueStoreFile()));
		assertTrue(store.getMember(USER, "peerOrg1").isEnrolled());
		assertTrue(store.getMember(USER, "peerOrg2").isEnrolled());
		// 已登记的用户不再注册 (重复注册会被 CA 拒绝)
		assertSuccess(Router.routeMethods("EnrollUser"));
	}

	@Test
	public void a02_createChannel() throws Exception {
		assertSuccess(Router.routeMethods("CreateChannel"));
		assertTrue(Helper.checkChannel(CHANNEL));
	}

	@Test
	public void a03_joinChannel() throws Exception {
		assertSuccess(Router.routeMethods("JoinChannel"));
		assertEquals(new HashSet<>(Arrays.asList("peerOrg1", "peerOrg2")), Helper.getOrgsForChannel(CHANNEL));
		assertEquals(4, Helper.getChannelForOrg(CHANNEL, ORG, true, USER).getPeers().size());
	}

	@Test
	public void a04_installChaincode() throws Exception {
		assertSuccess(Router.routeMethods("InstallChaincode"));
		assertEquals("example_cc#github.com/example_cc#1", Helper.getChaincodesInfoForChannel(CHANNEL, "example_cc", "Installed"));
	}

	@Test
	public void a05_instantiateChaincode() throws Exception {
		assertSuccess(route("InstantiateChaincode", "init", "{}", null));
		assertEquals("example_cc#github.com/example_cc#1", Helper.getChaincodesInfoForChannel(CHANNEL, "example_cc", "Instantiated"));
	}

	@Test
	public void a06_invokeChaincode() {
		String json = route("InvokeChaincode", "invoke", "{\"id\":\"a1\",\"tranCode\":\"0101\",\"amount\":\"10\"}", null);
		assertSuccess(json);
		assertEquals("00", value(value(json, "content"), "retCode"));
		txId = value(value(json, "message"), "TransactionID");
		assertTrue(json, txId.length() > 0);
	}

	@Test
	public void a07_queryChaincode() {
		String json = route("QueryChaincode", "query", "{\"id\":\"a1\"}", null);
		assertSuccess(json);
		assertEquals("10", value(value(json, "content"), "amount"));
	}

	@Test
	public void a08_queryChannel() {
		String info = route("QueryChannel", "query", "{\"queryType\":\"ChannelInfo\",\"argType\":\"ChannelName\",\"arg\":\"" + CHANNEL + "\"}", null);
		assertSuccess(info);
		String channel = value(info, "content");
		long height = Long.parseLong(value(channel, "height"));
		assertEquals("localhost:7051", value(channel, "peerLocation"));

		String byTx = value(route("QueryChannel", "query", "{\"queryType\":\"BlockInfo\",\"argType\":\"TxID\",\"arg\":\"" + txId + "\"}", null), "content");
		String byNumber = value(route("QueryChannel", "query", "{\"queryType\":\"BlockInfo\",\"argType\":\"BlockNumber\",\"arg\":\"" + (height - 1) + "\"}", null), "content");
		String byHash = value(route("QueryChannel", "query", "{\"queryType\":\"BlockInfo\",\"argType\":\"BlockHash\",\"arg\":\"" + value(channel, "chainCurrentHash") + "\"}", null), "content");
		assertEquals(String.valueOf(height - 1), value(byTx, "blockNumber"));
		assertEquals(value(byTx, "dataHash"), value(byNumber, "dataHash"));
		assertEquals(value(byTx, "dataHash"), value(byHash, "dataHash"));
		assertEquals(value(channel, "chainPreviousHash"), value(byHash, "previousHash"));

		String tx = route("QueryChannel", "query", "{\"queryType\":\"TransactionInfo\",\"argType\":\"TxID\",\"arg\":\"" + txId + "\"}", null);
		assertEquals("{\"result\":\"true\"}", value(tx, "content"));
	}

	@Test
	public void a09_upgradeChaincode() throws Exception {
		assertSuccess(route("UpgradeChaincode", "init", "{}", "github.com/example_cc"));
		assertEquals("example_cc#github.com/example_cc#2", Helper.getChaincodesInfoForChannel(CHANNEL, "example_cc", "Instantiated"));
		assertSuccess(route("QueryChaincode", "query", "{\"id\":\"a1\"}", null));
	}

	@Test
	public void b01_setupMistakes() throws Exception {
		Result result = EnrollUser.enrollUser("peerOrg9", USER);
		assertEquals("11", result.getResult());
		assertEquals(errorId(PropertiesUtil.OrgNotExistId), result.getErrors().get(0).getCode());
		assertFailure(Router.routeMethods("CreateChannel"), errorId(PropertiesUtil.ChannelExistId));
		assertFailure(Router.routeMethods("JoinChannel"), errorId(PropertiesUtil.PeerJoinedId));
		assertFailure(Router.routeMethods("InstallChaincode"), errorId(PropertiesUtil.EndorserNotEnoughId));

		Field field = Router.class.getDeclaredField("ChaincodeInfos");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		String[] infos = ((Map<String, String[]>) field.get(null)).get(CHANNEL);
		String info = infos[0];
		infos[0] = "example_cc#1";
		try {
			assertFailure(Router.routeMethods("InstallChaincode"), errorId(PropertiesUtil.ArgMissInvalidId));
			// 只安装在一个节点上的合约: 其余节点背书失败, 不提交初始化交易
			infos[0] = "other_cc#github.com/example_cc#1";
			assertEquals("00", InstallChaincode.installChaincode(ORG, USER, CHANNEL, "peer0.org1.example.com", "other_cc", "github.com/example_cc", "1").getResult());
			assertFailure(route("InstantiateChaincode", "init", "{}", null), errorId(PropertiesUtil.EndorserNotEnoughId));
		} finally {
			infos[0] = info;
		}
	}

	@Test
	public void b02_callMistakes() {
		String argMissInvalid = errorId(PropertiesUtil.ArgMissInvalidId);
		assertFailure(route("InstantiateChaincode", "", "{}", null), argMissInvalid);
		assertFailure(route("UpgradeChaincode", "init", "{}", ""), argMissInvalid);
		assertFailure(route("QueryChannel", "query", "{\"queryType\":\"PeerInfo\",\"argType\":\"TxID\",\"arg\":\"x\"}", null), argMissInvalid);
		assertFailure(route("QueryChannel", "query", "{\"queryType\":\"BlockInfo\",\"argType\":\"Height\",\"arg\":\"1\"}", null), argMissInvalid);
		assertEquals("11", value(route("QueryChaincode", "query", "{\"id\":\"never-stored\"}", null), "result"));
		String json = route("InvokeChaincode", "invoke", "{\"tranCode\":\"0101\"}", null);
		assertEquals(json, "11", value(json, "result"));
		assertTrue(json, !"00".equals(value(value(json, "content"), "retCode")));
	}
}
