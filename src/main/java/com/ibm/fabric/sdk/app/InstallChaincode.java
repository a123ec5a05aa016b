/*
 * Installs chaincode on one named peer of an organization, after checking that the requested
 * channel exists for that organization. The chaincode directory under GO_PATH/src is packed into a
 * tar.gz stream, wrapped in an install proposal together with a name/path/version ChaincodeID, and
 * sent with the peer admin as the client's user context. Any failed response fails the whole call.
 * On success the name, path and version are recorded as "Installed" for the channel through
 * Helper, and InstantiateChaincode later reads that record back to build its own ChaincodeID.
 */
package com.ibm.fabric.sdk.app;

import com.ibm.fabric.sdk.entity.SampleOrg;
import com.ibm.fabric.sdk.service.entity.Error;
import com.ibm.fabric.sdk.service.entity.Result;
import com.ibm.fabric.sdk.service.entity.ResultConstants;
import com.ibm.fabric.sdk.service.util.PropertiesUtil;
import com.ibm.fabric.sdk.util.ConfigUtil;
import com.ibm.fabric.sdk.util.SDKPropertiesUtil;
import com.ibm.fabric.sdk.util.Util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.ChaincodeResponse;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.InstallProposalRequest;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.SDKUtils;

public class InstallChaincode {

	private static Logger logger = Logger.getLogger(InstallChaincode.class);
	private static final ConfigUtil Config = ConfigUtil.getConfig();
	/**
	 * Read once when the class loads; every install resolves chaincode directories under
	 * GO_PATH/src.
	 */
	private static final String GO_PATH = SDKPropertiesUtil.getInstance().getGoPath();
	private static final boolean installFromInputstream = true;

	public static Result installChaincode(String orgName, String userName, String channelName, String peerName, String chaincodeName, String chaincodePath, String chaincodeVersion) throws Exception {

		Helper.checkConfig();
		Result result = new Result();
		List<Error> errors = new ArrayList<Error>();

		HFClient client = Helper.getClient();
		SampleOrg org = Helper.getOrg(orgName);
		Helper.setUserForOrg(userName, org);

		// A null channel ends the call early with a STATE_FAIL result carrying one ChannelNotExist
		// error, and nothing is sent to any peer.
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
		logger.info(String.format("为通道安装合约: %s", channelName));
		channel.setTransactionWaitTime(Config.getTransactionWaitTime());
		channel.setDeployWaitTime(Config.getDeployWaitTime());

		Collection<ProposalResponse> responses;
		Collection<ProposalResponse> successful = new LinkedList<>();
		Collection<ProposalResponse> failed = new LinkedList<>();

		ChaincodeID chaincodeID = ChaincodeID.newBuilder()
				.setName(chaincodeName)
				.setVersion(chaincodeVersion)
				.setPath(chaincodePath).build();

		// The install proposal is built and sent under the org's peer admin. This user context
		// stays set on the client after the method returns.
		client.setUserContext(org.getPeerAdmin());

		logger.info("创建安装合约提案");

		InstallProposalRequest installProposalRequest = client.newInstallProposalRequest();
		installProposalRequest.setChaincodeID(chaincodeID);
		// Both paths are made absolute and normalized so that ".." segments are resolved before
		// the prefix test. For example, chaincodePath "../../x" resolves outside GO_PATH/src and
		// is rejected with an exception rather than a failed Result.
		Path chaincodeBase = Paths.get(GO_PATH, "src").toAbsolutePath().normalize();
		Path chaincodeDir = Paths.get(GO_PATH, "src", chaincodePath).toAbsolutePath().normalize();
		if (!chaincodeDir.startsWith(chaincodeBase)) {
			throw new IllegalArgumentException("Invalid chaincode path: " + chaincodePath);
		}
		// Entries in the archive are named under "src/<chaincodePath>", matching the path set on
		// the ChaincodeID.
		installProposalRequest.setChaincodeInputStream(Util.generateTarGzInputStream(chaincodeDir.toFile(), Paths.get("src", chaincodePath).toString()));
		installProposalRequest.setChaincodeVersion(chaincodeVersion);

		logger.info("发送安装合约提案");

		int numInstallProposal = 0;

		// At most one peer is chosen: the first in the org's set whose name equals peerName. If
		// none matches, the target set stays empty.
		Set<Peer> peersFromOrg = org.getPeers();
		Set<Peer> peerForInstall = new HashSet<Peer>();
		for (Peer p : peersFromOrg) {
			if (p.getName().equals(peerName)) {
				peerForInstall.add(p);
				break;
			}
		}
		numInstallProposal++;
		responses = client.sendInstallProposal(installProposalRequest, peerForInstall);

		// Responses are split on status alone; isVerified is only read later, for the error text.
		for (ProposalResponse response : responses) {
			if (response.getStatus() == ChaincodeResponse.Status.SUCCESS) {
				logger.info(String.format("成功的安装提案反馈 Txid: %s, 来自节点 %s", response.getTransactionID(), response.getPeer().getName()));
				successful.add(response);
			}
			else {
				failed.add(response);
			}
		}
		SDKUtils.getProposalConsistencySets(responses);

		logger.info(String.format("收到 %d 安装提案反馈. 成功且已验证: %d . 失败: %d", numInstallProposal, successful.size(), failed.size()));

		// One failed response is enough to fail the call. The error text uses the failure count
		// plus the message and verified flag of the first failure, and in this branch the content
		// field is left unset.
		if (failed.size() > 0) {
			ProposalResponse first = failed.iterator().next();
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.EndorserNotEnoughMsg, new String[] { String.valueOf(failed.size()), first.getMessage(), String.valueOf(first.isVerified()) }));
			Error error = new Error();
			error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.EndorserNotEnoughId));
			error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.EndorserNotEnoughMsg, new String[] { String.valueOf(failed.size()), first.getMessage(), String.valueOf(first.isVerified()) }));
			errors.add(error);
			result.setResult(ResultConstants.STATE_FAIL);
			result.setErrors(errors);
		}
		else {
			// stored as name#path#version
			String chaincodeInfo = chaincodeName + "#" + chaincodePath + "#" + chaincodeVersion;
			// The record key is "name#path#version", e.g. "mycc#github.com/x/cc#1.0".
			// InstantiateChaincode splits it on "#", so a '#' inside the name or path would shift
			// its fields.
			Helper.setChaincodesInfoForChannel(channelName, chaincodeInfo, "Installed");
			result.setResult(ResultConstants.STATE_SUCCESS);
			result.setContent("");
			result.setErrors(errors);
		}
		return result;
	}

}
