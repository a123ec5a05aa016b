/*
 * Runs a read-only chaincode query against one named peer of a channel and wraps that peer's
 * answer in a Result. queryChaincode first resolves the channel, then looks up the instantiated
 * chaincode's path and version. It then builds a query proposal signed as the organisation's peer
 * admin and sends it only to peers whose name matches. Each lookup failure returns early with
 * STATE_FAIL, content "{}" and one Error taken from the PropertiesUtil message table, and that
 * message is also logged. On success the content is the chaincode's response payload decoded as
 * UTF-8.
 */
package com.ibm.fabric.sdk.app;

import com.ibm.fabric.sdk.entity.SampleOrg;
import com.ibm.fabric.sdk.service.entity.Error;
import com.ibm.fabric.sdk.service.entity.Result;
import com.ibm.fabric.sdk.service.entity.ResultConstants;
import com.ibm.fabric.sdk.service.util.PropertiesUtil;
import com.ibm.fabric.sdk.util.ConfigUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.ChaincodeResponse;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.QueryByChaincodeRequest;

public class QueryChaincode {
	private static Logger logger = Logger.getLogger(QueryChaincode.class);

	private static final ConfigUtil Config = ConfigUtil.getConfig();

	/**
	 * A single map shared by every call and attached to each proposal as transient data; because
	 * it is static, any change made to it is seen by later queries.
	 */
	private static Map<String, byte[]> transientMap = new HashMap<> ();

	/**
	 * userName is used only for the channel lookup, because the proposal itself is signed by the
	 * peer admin set below. args are passed unchanged as the chaincode's string arguments.
	 */
	public static Result queryChaincode(String orgName, String userName,
			String channelName, String peerName, String chaincodeName,
			String functionName, String[] args) throws Exception {

		Helper.checkConfig ();
		Result result = new Result();
		// Collects the Errors of this call. The same list is attached on success too, so a clean
		// run returns an empty list.
		List<Error> errors = new ArrayList<Error>();

		HFClient client = Helper.getClient();

		SampleOrg org1 = Helper.getOrg(orgName);
		Channel channel = Helper.getChannelForOrg(channelName, orgName, false,
				userName);
		if (channel == null) {
			result.setResult(ResultConstants.STATE_FAIL);
            result.setContent("{}");
            logger.error(
    			PropertiesUtil.getInstance().getErrMsg(
    				PropertiesUtil.ChannelNotExistMsg,
    				new String[] { channelName }));
            Error error = new Error();
		    error.setCode(
				PropertiesUtil.getInstance().getErrId(
				PropertiesUtil.ChannelNotExistId));
		    error.setStatement(PropertiesUtil.getInstance().getErrMsg(
				PropertiesUtil.ChannelNotExistMsg,
				new String[] { channelName }));
		    errors.add(error);
            result.setErrors(errors);
            return result;
		} else {

		String chaincodeInfo = Helper
				.getChaincodesInfoForChannel(channelName, chaincodeName,
						"Instantiated");
		String chaincodePath = null;
		String chaincodeVersion = null;
		if (chaincodeInfo == null) {
			result.setResult(ResultConstants.STATE_FAIL);
            result.setContent("{}");
            logger.error(
    			PropertiesUtil.getInstance().getErrMsg(
    				PropertiesUtil.ChaincodeNotExistMsg,
    				new String[] { chaincodeName, peerName }));
            Error error = new Error();
		    error.setCode(
				PropertiesUtil.getInstance().getErrId(
					PropertiesUtil.ChaincodeNotExistId));
		    error.setStatement(PropertiesUtil.getInstance().getErrMsg(
		    	PropertiesUtil.ChaincodeNotExistMsg,
				new String[] { chaincodeName, peerName }));
		    errors.add(error);
            result.setErrors(errors);
            return result;
			} else {
			// The info string is split on "#", with field 1 taken as the path and field 2 as the
			// version, so "cc#src/cc#1.0" gives path "src/cc" and version "1.0". A string with
			// fewer than three fields throws ArrayIndexOutOfBoundsException.
			chaincodePath = chaincodeInfo.split("#")[1];
			chaincodeVersion = chaincodeInfo.split("#")[2];

			ChaincodeID chaincodeID = ChaincodeID.newBuilder()
					.setName(chaincodeName).setVersion(chaincodeVersion)
					.setPath(chaincodePath).build();

			// Sets the identity on the client returned by Helper, so the proposal is signed as
			// this organisation's peer admin rather than as userName.
			client.setUserContext(org1.getPeerAdmin());

			logger.info("查询合约 - 开始");

			QueryByChaincodeRequest queryByChaincodeRequest = client
			.newQueryProposalRequest();
			queryByChaincodeRequest.setArgs(args);
			queryByChaincodeRequest.setFcn(functionName);
			queryByChaincodeRequest.setChaincodeID(chaincodeID);

			if (transientMap == null) {
				transientMap = new HashMap<> ();
				transientMap.put("HyperLedgerFabric",
					"QueryByChaincodeRequest:JavaSDK".getBytes(StandardCharsets.UTF_8));
				transientMap.put("method", "QueryByChaincodeRequest".getBytes(StandardCharsets.UTF_8));
			}
			queryByChaincodeRequest.setTransientMap(transientMap);

			queryByChaincodeRequest.setProposalWaitTime(
				Config.getProposalWaitTime());

			// Only peers whose name equals peerName exactly are targeted. If the channel holds
			// several peers with that name, all of them are queried.
			Collection<Peer> targetPeers = new Vector<> ();
			Collection<Peer> peers = channel.getPeers();
			for (Peer p : peers) {
				if (p.getName().equals(peerName)) {
					targetPeers.add(p);
				}
			}
			if (targetPeers.isEmpty()) {
				result.setResult(ResultConstants.STATE_FAIL);
				result.setContent("{}");
				logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.PeerNotExistMsg, new String[] { peerName }));
				Error error = new Error();
				error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.PeerNotExistId));
				error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.PeerNotExistMsg, new String[] { peerName }));
				errors.add(error);
				result.setErrors(errors);
				return result;
			}

			Collection<ProposalResponse> queryProposals = channel
			.queryByChaincode(queryByChaincodeRequest, targetPeers);
			// Each response overwrites the result state and content, so with several targeted
			// peers the last response decides the outcome, while errors from failed responses keep
			// accumulating. A response counts as failed if its signature did not verify or its
			// status is not SUCCESS.
			for (ProposalResponse proposalResponse : queryProposals) {
				if (!proposalResponse.isVerified() || proposalResponse
						.getStatus() != ChaincodeResponse.Status.SUCCESS) {
					logger.error(
						PropertiesUtil.getInstance().getErrMsg(
							PropertiesUtil.ProposalFailedMsg, new String[] {
								proposalResponse.getPeer().getName()
									+ "(" + proposalResponse.getPeer().getUrl() + ")",
									String.valueOf(proposalResponse.getStatus()),
									proposalResponse.getMessage(),
									String.valueOf(proposalResponse.isVerified()) }));
					Error error = new Error();
					error.setCode(
							PropertiesUtil.getInstance().getErrId(PropertiesUtil.ProposalFailedId));
					// The stored statement names only the peer, whereas the logged message above
					// also adds the peer's URL in parentheses.
					error.setStatement(PropertiesUtil.getInstance().getErrMsg(
							PropertiesUtil.ProposalFailedMsg,
							new String[] { proposalResponse.getPeer().getName(),
								String.valueOf(proposalResponse.getStatus()),
									proposalResponse.getMessage(),
									String.valueOf(proposalResponse.isVerified()) }));
					errors.add(error);

					result.setResult(ResultConstants.STATE_FAIL);
					result.setContent("{}");
					result.setErrors(errors);
				} else {
					String payload = proposalResponse.getProposalResponse()
						.getResponse().getPayload().toStringUtf8();
					result.setResult(ResultConstants.STATE_SUCCESS);
					result.setContent(payload);
					result.setErrors(errors);
				}

			}
			logger.info("查询合约 - 结束");
		}
	}
		return result;
	}

}
