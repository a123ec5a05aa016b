/*
 * Instantiates chaincode that was previously recorded as installed, on every peer of the channel.
 * The chaincode's path and version come from the "Installed" record written by InstallChaincode.
 * An instantiate proposal with function, arguments, transient data and a YAML endorsement policy
 * is endorsed by all channel peers. Only if every response is verified and successful are the
 * endorsements sent to the orderers, and the method blocks on the resulting commit event up to the
 * transaction wait time. A valid event marks the chaincode "Instantiated" for the channel.
 */
package com.ibm.fabric.sdk.app;

import com.ibm.fabric.sdk.entity.SampleOrg;
import com.ibm.fabric.sdk.service.entity.Error;
import com.ibm.fabric.sdk.service.entity.Result;
import com.ibm.fabric.sdk.service.entity.ResultConstants;
import com.ibm.fabric.sdk.service.util.PropertiesUtil;
import com.ibm.fabric.sdk.util.ConfigUtil;
import com.ibm.fabric.sdk.util.SDKPropertiesUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.BlockEvent;
import org.hyperledger.fabric.sdk.ChaincodeEndorsementPolicy;
import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.ChaincodeResponse;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.InstantiateProposalRequest;
import org.hyperledger.fabric.sdk.Orderer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.exception.TransactionEventException;

public class InstantiateChaincode {

	private static Logger logger = Logger.getLogger(InstantiateChaincode.class);
	private static final ConfigUtil Config = ConfigUtil.getConfig();
	/**
	 * Directory that policyFileName is resolved against; read once when the class loads.
	 */
	private static final String POLICY_PATH = SDKPropertiesUtil.getInstance().getPolicyPath();
	private static final boolean useSpecifiedPeers = true;

	public static Result instantiateChaincode(String orgName, String userName, String channelName, String peerName, String chaincodeName, String functionName, String[] args, String policyFileName) throws Exception {
		Helper.checkConfig();
		Result result = new Result();
		List<Error> errors = new ArrayList<Error>();

		HFClient client = Helper.getClient();
		SampleOrg org = Helper.getOrg(orgName);
		Helper.setUserForOrg(userName, org);

		Channel channel = Helper.getChannelForOrg(channelName, orgName, false, userName);
		if (channel == null) {
			result.setResult(ResultConstants.STATE_FAIL);
			result.setContent("");
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelNotExistMsg, new String[] { channelName }));
			Error error = new Error();
			error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChannelNotExistId));
			error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelNotExistMsg, new String[] { channelName }));
			errors.add(error);
			result.setErrors(errors);
			return result;
		}
		// A null record means nothing was installed under this name for the channel. In that case
		// the call fails with ChaincodeNotExist, and peerName is used only in that message.
		String chaincodeInfo = Helper.getChaincodesInfoForChannel(channelName, chaincodeName, "Installed");
		String chaincodePath = null;
		String chaincodeVersion = null;
		if (chaincodeInfo == null) {
			result.setResult(ResultConstants.STATE_FAIL);
			result.setContent("");
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChaincodeNotExistMsg, new String[] { chaincodeName, peerName }));
			Error error = new Error();
			error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChaincodeNotExistId));
			error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChaincodeNotExistMsg, new String[] { chaincodeName, peerName }));
			errors.add(error);
			result.setErrors(errors);
			return result;
		}
		else {
			// stored as name#path#version
			chaincodePath = chaincodeInfo.split("#")[1];
			chaincodeVersion = chaincodeInfo.split("#")[2];
		}
		channel.setTransactionWaitTime(Config.getTransactionWaitTime());
		channel.setDeployWaitTime(Config.getDeployWaitTime());

		// Orderers are taken from the channel here and later receive the successful endorsements.
		Collection<Orderer> orderers = channel.getOrderers();
		Collection<ProposalResponse> responses;
		Collection<ProposalResponse> successful = new LinkedList<>();
		Collection<ProposalResponse> failed = new LinkedList<>();

		ChaincodeID chaincodeID = ChaincodeID.newBuilder()
				.setName(chaincodeName)
				.setVersion(chaincodeVersion)
				.setPath(chaincodePath).build();

		client.setUserContext(org.getPeerAdmin());

		InstantiateProposalRequest instantiateProposalRequest = client.newInstantiationProposalRequest();
		instantiateProposalRequest.setProposalWaitTime(Config.getProposalWaitTime());
		instantiateProposalRequest.setChaincodeID(chaincodeID);
		instantiateProposalRequest.setFcn(functionName);
		instantiateProposalRequest.setArgs(args);
		// Transient data reaches the chaincode with the proposal but is not written to the ledger.
		// The two entries are fixed strings encoded as UTF-8.
		Map<String, byte[]> transientMap = new HashMap<>();
		transientMap.put("HyperLedgerFabric", "InstantiateProposalRequest:JavaSDK".getBytes(StandardCharsets.UTF_8));
		transientMap.put("method", "InstantiateProposalRequest".getBytes(StandardCharsets.UTF_8));
		instantiateProposalRequest.setTransientMap(transientMap);
		ChaincodeEndorsementPolicy chaincodeEndorsementPolicy = new ChaincodeEndorsementPolicy();
		// The trailing "/" is dropped by normalize, so the test is a plain directory-prefix check
		// on the resolved file. A name such as "../other.yaml" lands outside POLICY_PATH and is
		// rejected with an exception.
		Path policyBase = new File(POLICY_PATH + "/").toPath().toAbsolutePath().normalize();
		Path policyFile = new File(POLICY_PATH + "/" + policyFileName).toPath().toAbsolutePath().normalize();
		if (!policyFile.startsWith(policyBase)) {
			throw new IllegalArgumentException("Invalid policy file name: " + policyFileName);
		}
		chaincodeEndorsementPolicy.fromYamlFile(policyFile.toFile());
		instantiateProposalRequest.setChaincodeEndorsementPolicy(chaincodeEndorsementPolicy);

		logger.info("发送初始化合约提案请求到所有节点");
		// The proposal goes to every peer on the channel, not only peerName, so every one of them
		// must endorse successfully.
		responses = channel.sendInstantiationProposal(instantiateProposalRequest, channel.getPeers());
		for (ProposalResponse response : responses) {
			// A response counts only if its signature verified and its status is SUCCESS; anything
			// else goes to failed.
			if (response.isVerified() && response.getStatus() == ChaincodeResponse.Status.SUCCESS) {
				successful.add(response);
				logger.info(String.format("成功的初始化提案反馈 Txid: %s, 来自节点 %s", response.getTransactionID(), response.getPeer().getName()));
			}
			else {
				failed.add(response);
			}
		}
		logger.info(String.format("收到 %d 初始化提案反馈. 成功且已验证: %d . 失败: %d", responses.size(), successful.size(), failed.size()));
		// Any failed endorsement returns before anything is sent to the orderers, so no
		// transaction is submitted.
		if (failed.size() > 0) {
			ProposalResponse first = failed.iterator().next();
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.EndorserNotEnoughMsg, new String[] { String.valueOf(failed.size()), first.getMessage(), String.valueOf(first.isVerified()) }));
			Error error = new Error();
			error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.EndorserNotEnoughId));
			error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.EndorserNotEnoughMsg, new String[] { String.valueOf(failed.size()), first.getMessage(), String.valueOf(first.isVerified()) }));
			errors.add(error);
			result.setResult(ResultConstants.STATE_FAIL);
			result.setContent("");
			result.setErrors(errors);
			return result;
		}
		logger.info(String.format("发送初始化合约交易到共识节点 - 开始"));
		// sendTransaction returns a future for the commit event. thenApply handles a delivered
		// event, and exceptionally handles a failed future or an exception thrown inside
		// thenApply. Both write into the captured result and errors, and neither passes on a
		// value, which is why both return null.
		channel.sendTransaction(successful, orderers).thenApply(transactionEvent -> {

			if (transactionEvent.isValid()) {
				logger.info(String.format("完成初始化交易, 交易ID: %s", transactionEvent.getTransactionID()));
				result.setResult(ResultConstants.STATE_SUCCESS);
			}
			else {
				logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventInvalidMsg));
				Error error = new Error();
				error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.TransEventInvalidId));
				error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventInvalidMsg));
				errors.add(error);
				result.setResult(ResultConstants.STATE_FAIL);
			}
			return null;
		}).exceptionally(e -> {
			// A failed future hands its exception to exceptionally wrapped, so the cause is
			// inspected to reach the TransactionEventException and its transaction ID.
			if (e.getCause() instanceof TransactionEventException) {
				BlockEvent.TransactionEvent te = ((TransactionEventException) e.getCause()).getTransactionEvent();
				if (te != null) {
					logger.error(String.format("交易 %s 失败: %s", te.getTransactionID(), e.getMessage()));
				}
			}
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventFailedMsg, new String[] { e.getClass().getName(), e.getMessage() }));
			Error error = new Error();
			error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.TransEventFailedId));
			error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventFailedMsg, new String[] { e.getClass().getName(), e.getMessage() }));
			errors.add(error);
			result.setResult(ResultConstants.STATE_FAIL);
			return null;
		}).get(Config.getTransactionWaitTime(), TimeUnit.SECONDS);
		result.setContent("");
		result.setErrors(errors);
		// Reached only after one of the two callbacks has set the result. The "Instantiated"
		// record is written only for a valid commit event.
		if (result.getResult().equals(ResultConstants.STATE_SUCCESS)) {
			chaincodeInfo = chaincodeName + "#" + chaincodePath + "#" + chaincodeVersion;
			Helper.setChaincodesInfoForChannel(channelName, chaincodeInfo, "Instantiated");
		}
		logger.info(String.format("发送初始化合约交易到共识节点 - 结束"));
		return result;
	}

}
