/*
 * Upgrades a chaincode on a channel to the next numeric version and reports the outcome as a
 * Result that carries error codes and messages from PropertiesUtil. upgradeChaincode first queries
 * one named peer for its installed and instantiated versions and derives the new version from
 * them. It then installs that version on every channel peer through InstallChaincode and sends an
 * upgrade proposal with an endorsement policy loaded by resolvePolicyFile. The endorsement
 * responses are sorted and checked for consistency. Only when no errors were collected are the
 * successful responses sent to the orderers, and the method then blocks on the transaction event.
 * Helper supplies the shared client, org and channel, and keeps the per-channel chaincode record,
 * which is updated to Installed and then to Instantiated.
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hyperledger.fabric.protos.peer.Query.ChaincodeInfo;
import org.hyperledger.fabric.sdk.BlockEvent;
import org.hyperledger.fabric.sdk.ChaincodeEndorsementPolicy;
import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.ChaincodeResponse;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Orderer;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.SDKUtils;
import org.hyperledger.fabric.sdk.UpgradeProposalRequest;
import org.hyperledger.fabric.sdk.exception.TransactionEventException;

public class UpgradeChaincode 
{
	private static Logger logger = Logger.getLogger(UpgradeChaincode.class);
	private static final ConfigUtil Config = ConfigUtil.getConfig();
	/**
	 * Read once when the class loads; every policy file must resolve to a location inside this
	 * directory.
	 */
	private static final String POLICY_PATH = SDKPropertiesUtil.getInstance().getPolicyPath();
	
	/**
	 * Appends the given name to POLICY_PATH and canonicalizes both the result and the directory,
	 * which removes . and .. segments and follows symbolic links. A name such as ../other.yaml
	 * resolves to a path outside the directory, so the prefix check fails and
	 * IllegalArgumentException is thrown before any file is read.
	 */
	private static File resolvePolicyFile(String policyFileName) throws IOException
	{
		File baseDir = new File(POLICY_PATH + "/").getCanonicalFile();
		File policyFile = new File(POLICY_PATH + "/" + policyFileName).getCanonicalFile();
		// Path.startsWith compares whole name elements, so a sibling directory whose name merely
		// begins with the same characters does not pass.
		if (!policyFile.toPath().startsWith(baseDir.toPath()))
		{
			throw new IllegalArgumentException("Policy file is outside the policy directory: " + policyFileName);
		}
		return policyFile;
	}
	
    /**
     * Each early exit returns a failed Result holding one error. Exceptions from the SDK calls,
     * version parsing, policy loading or the final wait propagate to the caller instead of
     * becoming errors.
     */
    public static Result upgradeChaincode(String orgName, String userName, String channelName, String peerName, String chaincodeName, String chaincodePath, String functionName, String[] args, String policyFileName) throws Exception
    {
		Helper.checkConfig();

		Result result = new Result();
		Result installResult = new Result();
		List<Error> errors = new ArrayList<Error>();
		
		HFClient client = Helper.getClient();

		SampleOrg org1 = Helper.getOrg(orgName);
		Helper.setUserForOrg(userName, org1);

		// A null channel means the name could not be resolved for this org and user, so the method
		// returns at once without contacting any peer.
		Channel channel = Helper.getChannelForOrg(channelName, orgName, false, userName);
		if(channel == null)
		{
			result.setResult(ResultConstants.STATE_FAIL);
			result.setContent("");
			
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelNotExistMsg, new String[] {channelName}));
			
			Error error = new Error();
			error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChannelNotExistId));
			error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelNotExistMsg, new String[] {channelName}));
			errors.add(error);
			result.setErrors(errors);
			
			return result;
		}
		// The queries, installs and upgrade proposal that follow are made as the org's peer admin.
		client.setUserContext(org1.getPeerAdmin());
		channel.setTransactionWaitTime(Config.getTransactionWaitTime());
        channel.setDeployWaitTime(Config.getDeployWaitTime());
		
        String chaincodeVersion = null;
        // -1 stands for no version found; it is below any non-negative version, so the first
        // matching entry replaces it.
        String installedChaincodeVersion = "-1";
        String instantiatedChaincodeVersion = "-1";
        
        Collection<Peer> peers = channel.getPeers();
		List<ChaincodeInfo> installedChaincodeInfos = new ArrayList<ChaincodeInfo>();
		List<ChaincodeInfo> instantiatedChaincodeInfos = new ArrayList<ChaincodeInfo>();
	    
	    // Only the peer whose name equals peerName is queried. If no peer matches, both lists stay
	    // empty and the check below fails with ChaincodeNotExist. If several peers share the name,
	    // the lists of the last one are kept.
	    for(Peer p : peers)
	    {
	    	if(p.getName().equals(peerName))
	    	{
	    		installedChaincodeInfos = client.queryInstalledChaincodes(p);
	    		instantiatedChaincodeInfos = channel.queryInstantiatedChaincodes(p);
	    	}
	    }
	    
	    // Keeps the highest version among entries named chaincodeName. Versions are parsed as
	    // integers, so a version such as 1.0 throws NumberFormatException.
	    for (ChaincodeInfo chaincodeInfo : installedChaincodeInfos)
	    {
	        if (chaincodeInfo.getName().equals(chaincodeName) && Integer.parseInt(chaincodeInfo.getVersion()) > Integer.parseInt(installedChaincodeVersion))
	        {
	            installedChaincodeVersion = chaincodeInfo.getVersion();
	        }
	    }
	    
	    logger.debug(String.format("在节点 %s 上最近一次安装合约 %s 版本号: %s", peerName, chaincodeName, installedChaincodeVersion));
	    for (ChaincodeInfo chaincodeInfo : instantiatedChaincodeInfos)
	    {
	        if (chaincodeInfo.getName().equals(chaincodeName) && Integer.parseInt(chaincodeInfo.getVersion()) > Integer.parseInt(instantiatedChaincodeVersion))
	        {
	            instantiatedChaincodeVersion = chaincodeInfo.getVersion();
	        }
	    }
	    logger.debug(String.format("在节点 %s 上最近一次安装合约 %s 版本号: %s", peerName, chaincodeName, instantiatedChaincodeVersion));
	    
	    // Both versions must have been found: an upgrade needs the chaincode to be both installed
	    // and already instantiated on the queried peer.
	    if(installedChaincodeVersion == "-1" || instantiatedChaincodeVersion == "-1")
	    {
	    	result.setResult(ResultConstants.STATE_FAIL);
			result.setContent("");
			
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChaincodeNotExistMsg, new String[] {chaincodeName, peerName}));
			
			Error error = new Error();
			error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChaincodeNotExistId));
			error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChaincodeNotExistMsg, new String[] {chaincodeName, peerName}));
			errors.add(error);
			result.setErrors(errors);
			
			return result;
	    }
	    
	    // The new version is one above the higher of the installed and instantiated versions
	    chaincodeVersion = String.valueOf(Integer.parseInt(instantiatedChaincodeVersion) >= Integer.parseInt(installedChaincodeVersion) ? (Integer.parseInt(instantiatedChaincodeVersion) + 1) : (Integer.parseInt(installedChaincodeVersion) + 1));
		
		Collection<Orderer> orderers = channel.getOrderers();
		Collection<ProposalResponse> responses;
		Collection<ProposalResponse> successful = new LinkedList<>();
		Collection<ProposalResponse> failed = new LinkedList<>();
		// With installed 3 and instantiated 2, the version computed above is 4. That value names
		// both the package installed on every peer and the upgrade target.
		ChaincodeID chaincodeID = ChaincodeID.newBuilder().setName(chaincodeName).setVersion(chaincodeVersion).setPath(chaincodePath).build();
		
		Collection<Peer> peersForChannel = channel.getPeers();
		// Installs the new version on every channel peer, not only on peerName. Each peer's org is
		// the first org that lists the peer's name, or an empty name when none does. The first
		// failed install returns at once, so peers handled earlier keep the new version installed.
		for(Peer peer : peersForChannel)
		{
			String oName = "";
			for(SampleOrg o : Helper.getOrgs())
			{
				if(o.getPeerNames().contains(peer.getName()))
				{
					oName = o.getName();
					break;
				}
			}
			installResult = InstallChaincode.installChaincode(oName, userName, channelName, peer.getName(), chaincodeName, chaincodePath, chaincodeVersion);
			if(!installResult.getResult().equals(ResultConstants.STATE_SUCCESS))
			{
				result.setResult(ResultConstants.STATE_FAIL);
				result.setContent("");
				
				logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChaincodeInstallFailedMsg, new String[] {chaincodeName, peer.getName()}));
				
				Error error = new Error();
				error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChaincodeInstallFailedId));
				error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChaincodeInstallFailedMsg, new String[] {chaincodeName, peer.getName()}));
				errors.add(error);
				result.setErrors(errors);
				
				return result;
			}
		}
		
		UpgradeProposalRequest upgradeProposalRequest = client.newUpgradeProposalRequest();
		upgradeProposalRequest.setChaincodeID(chaincodeID);
		upgradeProposalRequest.setProposalWaitTime(Config.getProposalWaitTime());
		upgradeProposalRequest.setFcn(functionName);
		upgradeProposalRequest.setArgs(args);
		
		// The policy is loaded after the installs, so a rejected or unreadable policy file throws
		// only once the new version is already on the peers.
		ChaincodeEndorsementPolicy chaincodeEndorsementPolicy = new ChaincodeEndorsementPolicy();
	    chaincodeEndorsementPolicy.fromYamlFile(resolvePolicyFile(policyFileName));
	    upgradeProposalRequest.setChaincodeEndorsementPolicy(chaincodeEndorsementPolicy);
		
		Map<String, byte[]> transientMap = new HashMap<>();
        transientMap.put("test", "data".getBytes());
        upgradeProposalRequest.setTransientMap(transientMap);

        logger.info("发送更新合约提案");
        // Responses are classed by status alone; verification is only reported for the first
        // failed one.
        responses = channel.sendUpgradeProposal(upgradeProposalRequest);
        successful.clear();
        failed.clear();
        
        for (ProposalResponse response : responses)
		{
			if(response.getStatus() == ChaincodeResponse.Status.SUCCESS)
			{
				logger.info(String.format("成功的更新提案反馈 Txid: %s, 来自节点 %s", response.getTransactionID(), response.getPeer().getName()));
				successful.add(response);
			}
			else
			{
				failed.add(response);
			}
		}
        
        // Groups the responses whose read/write sets match; exactly one set means every endorser
        // produced the same result. A mismatch adds an error but does not stop the method, so the
        // failure check below can add its own error.
        Collection<Set<ProposalResponse>> proposalConsistencySets = SDKUtils.getProposalConsistencySets(responses);
        if(proposalConsistencySets.size() != 1)
        {
        	logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ProposalInconsistentMsg, new String[] {String.valueOf(proposalConsistencySets.size())}));
        	Error error = new Error();
        	error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ProposalInconsistentId));
        	error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ProposalInconsistentMsg, new String[] {String.valueOf(proposalConsistencySets.size())}));
        	errors.add(error);
        }
        
        // The first count is the number of channel peers, not the number of responses received.
        logger.info(String.format("收到 %d 更新提案反馈. 成功且已验证: %d . 失败: %d", channel.getPeers().size(), successful.size(), failed.size()));
        if (failed.size() > 0)
		{
			// Only the first failed response's message and verification flag go into the error;
			// the count covers all failures.
			ProposalResponse firstTransactionProposalResponse = failed.iterator().next();
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.EndorserNotEnoughMsg, new String[] {String.valueOf(failed.size()), firstTransactionProposalResponse.getMessage(), String.valueOf(firstTransactionProposalResponse.isVerified())}));
			Error error = new Error();
			error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.EndorserNotEnoughId));
			error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.EndorserNotEnoughMsg, new String[] {String.valueOf(failed.size()), firstTransactionProposalResponse.getMessage(), String.valueOf(firstTransactionProposalResponse.isVerified())}));
			errors.add(error);
		}
        
        String chaincodeInfo = chaincodeName + "#" + chaincodePath + "#" + chaincodeVersion;
        // The new version is recorded as Installed before the error check, so it stays recorded
        // even when this call returns failed.
        Helper.setChaincodesInfoForChannel(channelName, chaincodeInfo, "Installed");
        // Any inconsistency or failed endorsement stops here, so nothing reaches the orderers.
        if (!errors.isEmpty())
        {
        	result.setResult(ResultConstants.STATE_FAIL);
        	result.setContent("");
        	result.setErrors(errors);
        	return result;
        }
        
        logger.info(String.format("发送更新合约交易到共识节点 - 开始"));
        // Only the successful responses are sent. The callbacks run when the transaction event
        // arrives and write into result and errors. get waits up to the transaction wait time in
        // seconds; if the event has not come by then, it throws TimeoutException out of this
        // method.
        channel.sendTransaction(successful, orderers)
				.thenApply(transactionEvent ->
				{
					// An invalid event means the transaction was ordered but rejected during
					// validation, so the upgrade did not take effect.
					if (transactionEvent.isValid())
					{
						logger.info(String.format("完成初始化交易, 交易ID: %s", transactionEvent.getTransactionID()));
						result.setResult(ResultConstants.STATE_SUCCESS);
					}
					else
					{
						logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventInvalidMsg));
						Error error = new Error();
						error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.TransEventInvalidId));
						error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventInvalidMsg));
						errors.add(error);
						result.setResult(ResultConstants.STATE_FAIL);
					}
					return null;
				})
				.exceptionally(e ->
				{
					// The SDK reports the failure wrapped, so the transaction event, when there is
					// one, is found on the cause.
					if (e.getCause() instanceof TransactionEventException)
					{
						BlockEvent.TransactionEvent te = ((TransactionEventException) e.getCause()).getTransactionEvent();
						if (te != null)
						{
							logger.error(String.format("交易 %s 失败: %s", te.getTransactionID(), e.getMessage()));
						}
					}
					logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventFailedMsg, new String[] {e.getClass().getName(), e.getMessage()}));
					Error error = new Error();
					error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.TransEventFailedId));
					error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventFailedMsg, new String[] {e.getClass().getName(), e.getMessage()}));
					errors.add(error);
					result.setResult(ResultConstants.STATE_FAIL);
					return null;
				}).get(Config.getTransactionWaitTime(), TimeUnit.SECONDS);
        
        result.setContent("");
		result.setErrors(errors);
		
		// Only the valid-event branch sets success, and only then is the channel's record moved to
		// Instantiated.
		if(result.getResult().equals(ResultConstants.STATE_SUCCESS))
		{
			chaincodeInfo = chaincodeName + "#" + chaincodePath + "#" + chaincodeVersion;
			Helper.setChaincodesInfoForChannel(channelName, chaincodeInfo, "Instantiated");
		}
		
		logger.info(String.format("发送更新合约交易到共识节点 - 结束"));
		return result;
    }
}
