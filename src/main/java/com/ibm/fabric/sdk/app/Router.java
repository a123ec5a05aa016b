/*
 * Dispatches ledger-network operations by method name to helper classes and returns each outcome
 * as a JSON-serialised Result. The configuration is read once into static fields that both
 * routeMethods overloads share. The first overload runs setup steps (enrolment, channel creation,
 * joining, installing) across every configured organisation and peer. The second runs one
 * chaincode or channel operation for a single organisation against its first configured peer. Each
 * branch validates its inputs, returns Util.getErrorMessage on the first gap, catches helper
 * exceptions into an Error, merges the helper's own errors, then builds a fresh Result with
 * STATE_SUCCESS or STATE_FAIL.
 */
package com.ibm.fabric.sdk.app;

import com.ibm.fabric.sdk.entity.SampleArgs;
import com.ibm.fabric.sdk.service.entity.Error;
import com.ibm.fabric.sdk.service.entity.Result;
import com.ibm.fabric.sdk.service.entity.ResultConstants;
import com.ibm.fabric.sdk.service.util.JacksonUtil;
import com.ibm.fabric.sdk.service.util.PropertiesUtil;
import com.ibm.fabric.sdk.util.ConfigUtil;
import com.ibm.fabric.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Router {
	private static Logger logger = Logger.getLogger(Router.class);
	/**
	 * Configuration is fetched once, when the class is initialised; the static fields below take
	 * their references from it at that moment, and no code in this class reassigns them.
	 */
	private static final ConfigUtil Config = ConfigUtil.getConfig();
	/**
	 * OrgNames and UserNames are paired by index: UserNames[i] is the user for OrgNames[i]. The
	 * loops index UserNames by the org index, so a shorter UserNames array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String[] OrgNames = Config.getOrgNames();
	private static String[] UserNames = Config.getUserNames();
	/**
	 * Keyed by organisation name; each value holds that organisation's peer names. Both loop
	 * branches look up every entry of OrgNames here, so an organisation without a key throws
	 * NullPointerException.
	 */
	private static Map<String, String[]> PeerNames = Config.getPeerNames();
	/**
	 * Only the first channel name is read anywhere in this class.
	 */
	private static String[] ChannelNames = Config.getChannelNames();
	/**
	 * Keyed by channel name; the first string of a channel's array is split on '#' into chaincode
	 * name, path and version.
	 */
	private static Map<String, String[]> ChaincodeInfos = Config
			.getChaincodeInfos();
	/**
	 * Only the first policy file name is used, for instantiate and upgrade.
	 */
	private static String[] PolicyFileNames = Config.getPolicyFileNames();

	/**
	 * Runs a network setup operation (EnrollUser, CreateChannel, JoinChannel,
	 * InstallChaincode) using the configured organizations, users, peers and
	 * channels, and returns the result as JSON.
	 * 
	 * @param methodName
	 */

	public static String routeMethods(String methodName) {
		String response = null;
		Result result = new Result();
		List<Error> errors = new ArrayList<Error>();
		// In EnrollUser and CreateChannel this one Error instance is used, and at most one
		// exception can reach it there. The peer loops create a new Error for each failure, so
		// every list entry is distinct.
		Error error = new Error();

		logger.info("<<<<<<<<<<<<<<<<< " + methodName.toUpperCase()
				+ " >>>>>>>>>>>>>>>>>");
		// Case-sensitive match on the method name. An unknown name returns an error message
		// directly, without building or serialising a Result.
		switch (methodName) {
		case "EnrollUser":
			if (OrgNames == null || OrgNames.length <= 0)
				return Util.getErrorMessage("'OrgNames'");
			if (UserNames == null || UserNames.length <= 0)
				return Util.getErrorMessage("'UserNames'");
			logger.debug("orgNames  : " + StringUtils.join(OrgNames, ";"));
			logger.debug("userNames  : " + StringUtils.join(UserNames, ";"));
			Set<String> success_set_enrolls = new HashSet<String>();
			Set<String> fail_set_enrolls = new HashSet<String>();
			// The index i walks OrgNames and pairs each entry with UserNames[i]. A thrown
			// exception records that organisation and breaks out of the loop, so later
			// organisations are never tried. A non-success Result only records the failure and
			// continues. Example: with orgs A, B, C and an exception on B, success holds {A}, fail
			// holds {B}, and C is skipped.
			for (int i = 0; i < OrgNames.length; i++) {
				try {
					result = EnrollUser.enrollUser(OrgNames[i], UserNames[i]);
				} catch (Exception e) {
					fail_set_enrolls.add(OrgNames[i]);
					logger.error(PropertiesUtil.getInstance().getErrMsg(
							PropertiesUtil.OtherExceptionMsg,
							new String[] { methodName, String.valueOf(e.getMessage()) }));
					error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
					error.setStatement(PropertiesUtil.getInstance()
							.getErrMsg(PropertiesUtil.OtherExceptionMsg,
									new String[] { methodName, String.valueOf(e.getMessage()) }));
					errors.add(error);
					break;
				}

				// Reached only when the call returned, so result belongs to this iteration. The
				// helper's errors are appended to the shared list.
				if (!result.getResult().equals(ResultConstants.STATE_SUCCESS)) {
					fail_set_enrolls.add(OrgNames[i]);
					for (Error internalError : result.getErrors()) {
						errors.add(internalError);
					}
				} else {
					success_set_enrolls.add(OrgNames[i]);
				}
			}

			// A fresh Result keeps the helper's content out of the response. Success is judged by
			// the fail set, not the errors list; content is null on success and "" on failure.
			result = new Result();
			if (fail_set_enrolls.size() == 0) {
				logger.info(String.format("注册用户成功 - 共 %s 机构: %s", 
						success_set_enrolls.size(), StringUtils.join(success_set_enrolls.toArray(), ";")));
				result.setResult(ResultConstants.STATE_SUCCESS);
				result.setContent(null);
			} else {
				logger.info(String.format("注册用户成功 - 共 %s 机构: %s; 注册用户失败 - 共 %s 机构: %s", success_set_enrolls.size(), 
						StringUtils.join(success_set_enrolls.toArray(), ";"), fail_set_enrolls.size(), 
						StringUtils.join(fail_set_enrolls.toArray(), ";")));
				result.setResult(ResultConstants.STATE_FAIL);
				result.setContent("");
			}
			result.setErrors(errors);
			break;
		case "CreateChannel":
			// Only the first organisation, user and channel are used. Each array is indexed at [0]
			// without a length check, so an empty array throws rather than returning an error
			// message.
			if (OrgNames[0] == null || OrgNames[0].equals(""))
				return Util.getErrorMessage("'orgName'");
			if (UserNames[0] == null || UserNames[0].equals(""))
				return Util.getErrorMessage("'userName'");
			if (ChannelNames[0] == null || ChannelNames[0].equals(""))
				return Util.getErrorMessage("'channelName'");
			logger.debug("orgName  : " + OrgNames[0]);
			logger.debug("userName  : " + UserNames[0]);
			logger.debug("channelName  : " + ChannelNames[0]);
			try {
				// If this throws, result keeps the empty Result built at the top of the method,
				// and the merge below reads that object instead.
				result = CreateChannel.createChannel(OrgNames[0], UserNames[0], ChannelNames[0]);
			} catch (Exception e) {
				logger.error(PropertiesUtil.getInstance().getErrMsg(
						PropertiesUtil.OtherExceptionMsg,
						new String[] { methodName, String.valueOf(e.getMessage()) }));
				error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
				error.setStatement(PropertiesUtil.getInstance()
						.getErrMsg(PropertiesUtil.OtherExceptionMsg,
								new String[] { methodName, String.valueOf(e.getMessage()) }));
				errors.add(error);
			}
			// The constant is placed on the left of equals so a null status does not throw. Helper
			// errors are merged only for a non-success status with a non-null error list.
			if (result != null
					&& !ResultConstants.STATE_SUCCESS.equals(result.getResult())
					&& result.getErrors() != null) {
				for (Error internalError : result.getErrors()) {
					errors.add(internalError);
				}
			}

			result = new Result();
			// Unlike EnrollUser, the outcome here is judged by the errors list being empty.
			if (errors.size() == 0) {
				logger.info(String.format("创建通道 成功"));
				result.setResult(ResultConstants.STATE_SUCCESS);
			} else {
				logger.info(String.format("创建通道 失败"));
				result.setResult(ResultConstants.STATE_FAIL);
			}
			result.setContent("");
			result.setErrors(errors);
			break;
		case "JoinChannel":
			if (OrgNames == null || OrgNames.length <=0)
				return Util.getErrorMessage("'OrgNames'");
			if (UserNames == null || UserNames.length <= 0)
				return Util.getErrorMessage("'UserNames'");
			if (ChannelNames[0] == null || ChannelNames[0].equals(""))
				return Util.getErrorMessage("'channelName'");
			logger.debug("orgNames  : " + StringUtils.join(OrgNames, ";"));
			logger.debug("userNames  : " + StringUtils.join(UserNames, ";"));
			logger.debug("channelName  : " + ChannelNames[0]);
			if (PeerNames == null || PeerNames.size() <= 0)
				return Util.getErrorMessage("'PeerNames'");
			// Every organisation's peer list must be non-empty, not just the ones listed in
			// OrgNames; one empty list rejects the whole call.
			for (Map.Entry<String, String[]> entry : PeerNames.entrySet()) {  
				String[] strval = entry.getValue();
				String strkey = entry.getKey();
				if(strval.length <= 0)
					return Util.getErrorMessage("'PeerNames'");
				logger.debug("peerName  : " + strkey + " - " + StringUtils.join(strval, ";"));
			}
			Set<String> success_set = new HashSet<String>();
			Set<String> fail_set = new HashSet<String>();
			// Every peer of every listed organisation joins the one channel, using that
			// organisation's paired user. An exception breaks only the inner loop, so the rest of
			// that organisation's peers are skipped, but the next organisation still runs.
			// Example: org1 has p0 and p1, org2 has p2; an exception on p0 gives fail {p0}, skips
			// p1, and still tries p2.
			for (int i = 0; i < OrgNames.length; i++) {
				for (int j = 0; j < PeerNames.get(OrgNames[i]).length; j++) {
					try {
						result = JoinChannel.joinChannel(OrgNames[i], UserNames[i],
								ChannelNames[0], PeerNames.get(OrgNames[i])[j]);
					} catch (Exception e) {
						fail_set.add(PeerNames.get(OrgNames[i])[j]);
						error = new Error();
						logger.error(PropertiesUtil.getInstance().getErrMsg(
								PropertiesUtil.OtherExceptionMsg,
								new String[] { methodName, String.valueOf(e.getMessage()) }));
						error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
						error.setStatement(PropertiesUtil.getInstance()
								.getErrMsg(PropertiesUtil.OtherExceptionMsg,
										new String[] { methodName, String.valueOf(e.getMessage()) }));
						errors.add(error);
						break;
					}
	
					if (!result.getResult().equals(ResultConstants.STATE_SUCCESS)) {
						// The sets are keyed by peer name, so a peer name shared by two
						// organisations is counted once and may appear in both sets.
						fail_set.add(PeerNames.get(OrgNames[i])[j]);
						for (Error internalError : result.getErrors()) {
							errors.add(internalError);
						}
					} else {
						success_set.add(PeerNames.get(OrgNames[i])[j]);
					}
				}
			}

			result = new Result();
			// Status follows the fail set, so helper errors are reported even when they are merged
			// alongside a success.
			if (fail_set.size() == 0) {
				logger.info(String.format("加入通道成功 - 共 %s 节点: %s", 
						success_set.size(), StringUtils.join(success_set.toArray(), ";")));
				result.setResult(ResultConstants.STATE_SUCCESS);
			} else {
				logger.info(String.format("加入通道成功 - 共 %s 节点: %s; 加入通道失败 - 共 %s 节点: %s", success_set.size(), 
						StringUtils.join(success_set.toArray(), ";"), fail_set.size(), 
						StringUtils.join(fail_set.toArray(), ";")));
				result.setResult(ResultConstants.STATE_FAIL);
			}
			result.setContent("");
			result.setErrors(errors);
			break;

		case "InstallChaincode":
			if (OrgNames == null || OrgNames.length <=0)
				return Util.getErrorMessage("'OrgNames'");
			if (UserNames == null || UserNames.length <= 0)
				return Util.getErrorMessage("'UserNames'");
			if (ChannelNames[0] == null || ChannelNames[0].equals(""))
				return Util.getErrorMessage("'channelName'");
			logger.debug("orgNames  : " + StringUtils.join(OrgNames, ";"));
			logger.debug("userNames  : " + StringUtils.join(UserNames, ";"));
			logger.debug("channelName  : " + ChannelNames[0]);
			if (PeerNames == null || PeerNames.size() <= 0)
				return Util.getErrorMessage("'PeerNames'");
			for (Map.Entry<String, String[]> entry : PeerNames.entrySet()) {  
				String[] strval = entry.getValue();
				String strkey = entry.getKey();
				if(strval.length <= 0)
					return Util.getErrorMessage("'PeerNames'");
				logger.debug("peerName  : " + strkey + " - " + StringUtils.join(strval, ";"));
			}
			// The channel's first chaincode string must split into exactly three parts. Example:
			// "cc#path/to/cc#1.0" gives ["cc", "path/to/cc", "1.0"]. A fourth '#' gives four parts
			// and an error. String.split drops trailing empty strings, so "cc#path#" gives two
			// parts and is rejected too.
			String[] chaincodeInfo = ChaincodeInfos.get(ChannelNames[0])[0]
					.split("#");
			logger.debug("chaincodeInfo  : " + chaincodeInfo);
			if (chaincodeInfo == null || chaincodeInfo.length != 3)
				return Util
						.getErrorMessage("'chaincodeName#chaincodePath#chaincodeVersion'");
			Set<String> success_set_install = new HashSet<String>();
			Set<String> fail_set_install = new HashSet<String>();
			// This loop has the same shape as the JoinChannel loop: every peer of every
			// organisation, an exception skips the rest of that organisation's peers, and the sets
			// are keyed by peer name.
			for (int i = 0; i < OrgNames.length; i++) {
				for (int j = 0; j < PeerNames.get(OrgNames[i]).length; j++) {
					try {
						result = InstallChaincode.installChaincode(OrgNames[i],
								UserNames[i], ChannelNames[0], PeerNames.get(OrgNames[i])[j],
								chaincodeInfo[0], chaincodeInfo[1],
								chaincodeInfo[2]);
					} catch (Exception e) {
						fail_set_install.add(PeerNames.get(OrgNames[i])[j]);
						error = new Error();
						logger.error(PropertiesUtil.getInstance().getErrMsg(
								PropertiesUtil.OtherExceptionMsg,
								new String[] { methodName, String.valueOf(e.getMessage()) }));
						error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
						error.setStatement(PropertiesUtil.getInstance()
								.getErrMsg(PropertiesUtil.OtherExceptionMsg,
										new String[] { methodName,  String.valueOf(e.getMessage()) }));
						errors.add(error);
						break;
					}
	
					if (!result.getResult().equals(ResultConstants.STATE_SUCCESS)) {
						fail_set_install.add(PeerNames.get(OrgNames[i])[j]);
						for (Error internalError : result.getErrors()) {
							errors.add(internalError);
						}
					} else {
						success_set_install.add(PeerNames.get(OrgNames[i])[j]);
					}
				}
			}

			result = new Result();
			// As in JoinChannel, the status comes from the fail set of peer names.
			if (fail_set_install.size() == 0) {
				logger.info(String.format("安装合约成功 - 共 %s 节点: %s", success_set_install.size(), 
						StringUtils.join(success_set_install.toArray(), ";")));
				result.setResult(ResultConstants.STATE_SUCCESS);
			} else {
				logger.info(String.format("安装合约成功 - 共 %s 节点: %s; 安装合约失败 - 共 %s 节点: %s", 
						success_set_install.size(), StringUtils.join(success_set_install.toArray(), ";"),
						fail_set_install.size(), StringUtils.join(fail_set_install.toArray(), ";") ));
				result.setResult(ResultConstants.STATE_FAIL);
			}
			result.setContent("");
			result.setErrors(errors);
			break;
		default:
			return Util.getErrorMessage("'methodName'");
		}
		// Every branch that reaches this point has replaced result with a freshly built Result, so
		// only its status, content, message and errors are serialised.
		response = JacksonUtil.toJSon(result);
		return response;
	}

	/**
	 * Handles single-target operations: instantiate, upgrade, invoke, query and channel query. The
	 * caller supplies the organisation, user, function, argument JSON and chaincode path. The
	 * channel, chaincode name, peer and policy file all come from configuration.
	 */
	public static String routeMethods(String methodName, String orgName,
			String userName, String functionName, String argumentJson, String chaincodePath) {
		String response = null;
		Result result = new Result();
		List<Error> errors = new ArrayList<Error>();
		Error error = new Error();
		// These are the defaults returned when the helper provides no content or message; only the
		// invoke and query branches copy helper values over them.
		String content = "{}";
		String message = "";

		String channelName = ChannelNames[0];
		// The chaincode name is the first '#' field of the channel's first info string. It is read
		// before any validation, so a channel with no ChaincodeInfos entry throws here instead of
		// returning an error message.
		String chaincodeName = ChaincodeInfos.get(channelName)[0].split("#")[0];
		String[] orgPeerNames = PeerNames.get(orgName);
		// The first configured peer of the organisation is the only target. It is null when the
		// organisation has no peers, which the peerName check below then rejects.
		String peerName = orgPeerNames == null || orgPeerNames.length == 0 ? null : orgPeerNames[0];
		String policyFileName = PolicyFileNames[0];
		// A configured init parameter overrides the caller's arguments for instantiate and upgrade
		if((methodName.equals("InstantiateChaincode") || methodName.equals("UpgradeChaincode")) && !Config.getInitParameter().equals("{}"))
			argumentJson = Config.getInitParameter();
		String[] args;
		// The whole JSON string is passed as one argument; a null or empty string gives zero
		// arguments.
		if(argumentJson != null && !argumentJson.equals("")) 
			args = new String[] {argumentJson};
		else
			args = new String[] {};
		logger.info("<<<<<<<<<<<<<<<<< " + methodName.toUpperCase()
				+ " >>>>>>>>>>>>>>>>>");
		logger.debug("orgName  : " + orgName);
		logger.debug("userName  : " + userName);
		logger.debug("channelName  : " + channelName);
		logger.debug("peerName  : " + peerName);
		logger.debug("chaincodeName  : " + chaincodeName);
		logger.debug("functionName  : " + functionName);
		logger.debug("argumentJson  : " + argumentJson);
		// The checks run in this order and the first failing one returns its message, so only one
		// missing field is reported per call.
		if (orgName == null || orgName.equals(""))
			return Util.getErrorMessage("'orgName'");
		if (userName == null || userName.equals(""))
			return Util.getErrorMessage("'userName'");
		if (channelName == null || channelName.equals(""))
			return Util.getErrorMessage("'channelName'");
		if (peerName == null || peerName.equals(""))
			return Util.getErrorMessage("'peerName'");
		if (chaincodeName == null || chaincodeName.equals(""))
			return Util.getErrorMessage("'chaincodeName'");
		if (functionName == null || functionName.equals(""))
			return Util.getErrorMessage("'functionName'");
		// Only UpgradeChaincode may run with no arguments. The QueryChannel branch relies on this
		// when it reads args[0].
		if (!methodName.equals("UpgradeChaincode") 
				&& args.length == 0)
			return Util.getErrorMessage("'argumentJson'");
		switch (methodName) {
		// 初始化 init
		case "InstantiateChaincode":
			logger.debug("policyFileName  : " + policyFileName);
			// Instantiate also needs a configured policy file. Failures are collected the same way
			// as in CreateChannel, and the outcome is judged by the errors list.
			if (policyFileName == null || policyFileName.equals(""))
				return Util.getErrorMessage("'policyFileName'");
			try {
				result = InstantiateChaincode.instantiateChaincode(orgName, userName,
						channelName, peerName, chaincodeName, functionName,
						args, policyFileName);
			} catch (Exception e) {
				logger.error(PropertiesUtil.getInstance().getErrMsg(
						PropertiesUtil.OtherExceptionMsg,
						new String[] { methodName, String.valueOf(e.getMessage()) }));
				error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
				error.setStatement(PropertiesUtil.getInstance()
						.getErrMsg(PropertiesUtil.OtherExceptionMsg,
								new String[] { methodName,  String.valueOf(e.getMessage()) }));
				errors.add(error);
			}

			if (result != null
					&& !ResultConstants.STATE_SUCCESS.equals(result.getResult())
					&& result.getErrors() != null) {
				for (Error internalError : result.getErrors()) {
					errors.add(internalError);
				}
			}

			result = new Result();
			if (errors.size() == 0) {
				logger.info(String.format("初始化合约 成功"));
				result.setResult(ResultConstants.STATE_SUCCESS);
			} else {
				logger.info(String.format("初始化合约 失败"));
				result.setResult(ResultConstants.STATE_FAIL);
			}
			result.setContent("");
			result.setErrors(errors);
			break;
		// 升级 upgrade
		case "UpgradeChaincode":
			logger.debug("chaincodePath  : " + chaincodePath);
			logger.debug("policyFileName  : " + policyFileName);
			// Upgrade is the only operation that uses the caller's chaincodePath, and it is
			// rejected when that path is empty.
			if (chaincodePath == null || chaincodePath.equals(""))
				return Util.getErrorMessage("'chaincodePath'");
			if (policyFileName == null || policyFileName.equals(""))
				return Util.getErrorMessage("'policyFileName'");
			try {
				result = UpgradeChaincode.upgradeChaincode(orgName, userName, channelName, peerName,
						chaincodeName, chaincodePath, functionName, args, policyFileName);
			} catch (Exception e) {
				logger.error(PropertiesUtil.getInstance().getErrMsg(
						PropertiesUtil.OtherExceptionMsg,
						new String[] { methodName, String.valueOf(e.getMessage()) }));
				error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
				error.setStatement(PropertiesUtil.getInstance()
						.getErrMsg(PropertiesUtil.OtherExceptionMsg,
								new String[] { methodName,  String.valueOf(e.getMessage()) }));
				errors.add(error);
			}
			// The helper's errors join any exception error. The status below depends only on the
			// errors list being empty.
			if (result != null
					&& !ResultConstants.STATE_SUCCESS.equals(result.getResult())
					&& result.getErrors() != null) {
				for (Error internalError : result.getErrors()) {
					errors.add(internalError);
				}
			}

			result = new Result();
			if (errors.size() == 0) {
				logger.info(String.format("更新合约 成功"));
				result.setResult(ResultConstants.STATE_SUCCESS);
			} else 
			{
				logger.info(String.format("更新合约 失败"));
				result.setResult(ResultConstants.STATE_FAIL);
			}
			result.setContent("");
			result.setErrors(errors);
			break;
			
		case "InvokeChaincode":
			
			try {
				result = InvokeChaincode.invokeChaincode(orgName, userName, 
						channelName, peerName, chaincodeName, functionName, args);
			} catch (Exception e) {
				logger.error(PropertiesUtil.getInstance().getErrMsg(
						PropertiesUtil.OtherExceptionMsg,
						new String[] { methodName, String.valueOf(e.getMessage()) }));
				error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
				error.setStatement(PropertiesUtil.getInstance()
						.getErrMsg(PropertiesUtil.OtherExceptionMsg,
								new String[] { methodName, String.valueOf(e.getMessage()) }));
				errors.add(error);
			}

			if (result != null
					&& !ResultConstants.STATE_SUCCESS.equals(result.getResult())
					&& result.getErrors() != null) {
				for (Error internalError : result.getErrors()) {
					errors.add(internalError);
				}
			}
			
			// Content and message are copied out of the helper's Result before it is replaced, so
			// they are still returned when the call fails.
			if (result != null && result.getContent() != null) 
				content = result.getContent().toString();
			
			if (result != null && result.getMessage() != null) 
				message = result.getMessage().toString();
			// 合约返回码不为 00 时 InvokeChaincode 置为失败但不附错误
			boolean invoked = ResultConstants.STATE_SUCCESS.equals(result.getResult());
			result = new Result();
			if (errors.size() == 0 && invoked) {
				logger.info(String.format("调用合约 成功"));
				result.setResult(ResultConstants.STATE_SUCCESS);
			} else {
				logger.info(String.format("调用合约 失败"));
				result.setResult(ResultConstants.STATE_FAIL);
			}
			result.setContent(content);
			result.setMessage(message);
			result.setErrors(errors);
			break;

		case "QueryChaincode":
			try {
				result = QueryChaincode.queryChaincode(orgName, userName, channelName,
						peerName, chaincodeName, functionName, args);
			} catch (Exception e) {
				logger.error(PropertiesUtil.getInstance().getErrMsg(
						PropertiesUtil.OtherExceptionMsg,
						new String[] { methodName, String.valueOf(e.getMessage()) }));
				error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
				error.setStatement(PropertiesUtil.getInstance()
						.getErrMsg(PropertiesUtil.OtherExceptionMsg,
								new String[] { methodName, String.valueOf(e.getMessage()) }));
				errors.add(error);
			}

			// Unlike invoke, query status comes only from the errors list, and no message is
			// carried over, only content.
			if (result != null
					&& !ResultConstants.STATE_SUCCESS.equals(result.getResult())
					&&result.getErrors() != null) {
				for (Error internalError : result.getErrors()) {
					errors.add(internalError);
				}
			}
			
			if (result != null && result.getContent() != null) 
				content = result.getContent().toString();
			
			result = new Result();
			if (errors.size() == 0) {
				logger.info(String.format("查询合约 成功"));
				result.setResult(ResultConstants.STATE_SUCCESS);
			} else {
				logger.info(String.format("查询合约 失败"));
				result.setResult(ResultConstants.STATE_FAIL);
			}
			result.setContent(content);
			result.setErrors(errors);
			break;
		case "QueryChannel":
			// The single argument JSON is parsed into SampleArgs. Its three fields are validated
			// after parsing, so malformed JSON fails inside JacksonUtil before any of these checks
			// run.
			SampleArgs sa = JacksonUtil.readValue(args[0], SampleArgs.class);
			String queryType = sa.getQueryType();
			String argType = sa.getArgType();
			String arg = sa.getArg();
			logger.debug("queryType  : " + queryType);
			logger.debug("argType  : " + argType);
			logger.debug("arg  : " + arg);
			if (queryType == null || queryType.equals(""))
				return Util.getErrorMessage("'queryType'");
			if (argType == null || argType.equals(""))
				return Util.getErrorMessage("'argType'");
			if (arg == null || arg.equals(""))
				return Util.getErrorMessage("'arg'");
			try {
				// The channel query goes through the organisation and user but not the peer or
				// chaincode name. Those two were still required by the checks above.
				result = QueryChannel.queryChannel(orgName, userName, 
						channelName, queryType, argType,
						arg);
			} catch (Exception e) {
				logger.error(PropertiesUtil.getInstance().getErrMsg(
						PropertiesUtil.OtherExceptionMsg,
						new String[] { methodName, String.valueOf(e.getMessage()) }));
				error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
				error.setStatement(PropertiesUtil.getInstance()
						.getErrMsg(PropertiesUtil.OtherExceptionMsg,
								new String[] { methodName, String.valueOf(e.getMessage()) }));
				errors.add(error);
			}

			if (result != null
					&& !ResultConstants.STATE_SUCCESS.equals(result.getResult())
					&& result.getErrors() != null) {
				for (Error internalError : result.getErrors()) {
					errors.add(internalError);
				}
			}
			
			if (result != null && result.getContent() != null) 
				content = result.getContent().toString();
			
			// The helper's content, which defaults to "{}", is returned with a status judged by
			// the errors list alone.
			result = new Result();
			if (errors.size() == 0) {
				logger.info(String.format("查询通道信息 成功"));
				result.setResult(ResultConstants.STATE_SUCCESS);
			} else {
				logger.info(String.format("查询通道信息 失败"));
				result.setResult(ResultConstants.STATE_FAIL);
			}
			result.setContent(content);
			result.setErrors(errors);
			break;
		default:
			return Util.getErrorMessage("'methodName'");
		}
		// Only a Result built by one of the branches above reaches serialisation; validation
		// failures have already returned their own message string.
		response = JacksonUtil.toJSon(result);
		return response;
	}

	

}
