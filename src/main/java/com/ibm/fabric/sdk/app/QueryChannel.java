/*
 * Answers read-only ledger queries on one channel and returns the answer as a Result whose content
 * is JSON text. queryChannel resolves the channel through Helper and then switches on queryType.
 * "ChannelInfo" reports height and hashes plus the location of the organisation's first configured
 * peer. "BlockInfo" fetches a block by transaction ID, number or hex hash, as argType selects, and
 * "TransactionInfo" reports whether a transaction was validated. A missing channel, or an unknown
 * or null queryType or argType, yields STATE_FAIL with empty content and one Error from the
 * PropertiesUtil message table. Exceptions from the SDK or from parsing arg are not caught and
 * propagate to the caller.
 */
package com.ibm.fabric.sdk.app;

import com.ibm.fabric.sdk.entity.SampleBlock;
import com.ibm.fabric.sdk.entity.SampleChannel;
import com.ibm.fabric.sdk.entity.SampleOrg;
import com.ibm.fabric.sdk.service.entity.Error;
import com.ibm.fabric.sdk.service.entity.Result;
import com.ibm.fabric.sdk.service.entity.ResultConstants;
import com.ibm.fabric.sdk.service.util.JacksonUtil;
import com.ibm.fabric.sdk.service.util.PropertiesUtil;
import com.ibm.fabric.sdk.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.hyperledger.fabric.protos.peer.FabricTransaction.TxValidationCode;
import org.hyperledger.fabric.sdk.BlockInfo;
import org.hyperledger.fabric.sdk.BlockchainInfo;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.TransactionInfo;

import static java.lang.String.format;

public class QueryChannel {
	private static Logger logger = Logger.getLogger(QueryChannel.class);

	private static final ConfigUtil Config = ConfigUtil.getConfig();

	/**
	 * Maps each organisation name to its configured peer names and is read once when the class
	 * loads; ChannelInfo uses only the first name.
	 */
	private static Map<String, String[]> PeerNames = Config.getPeerNames();

	/**
	 * How arg is read depends on queryType and argType: it is a transaction ID, a decimal block
	 * number or a hex block hash. ChannelInfo and an unknown argType ignore it.
	 */
	public static Result queryChannel(String orgName, String userName,
			String channelName, String queryType, String argType, String arg)
					throws Exception {

		Helper.checkConfig ();
		Result result = new Result();
		List<Error> errors = new ArrayList<Error>();

		SampleOrg org1 = Helper.getOrg(orgName);
		Channel channel = Helper.getChannelForOrg(channelName, orgName, false,
				userName);

		if (channel == null) {
			result.setResult(ResultConstants.STATE_FAIL);
            result.setContent("");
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
			// A null queryType is mapped to "" because a switch on a null String throws
			// NullPointerException; "" then reaches the default error branch. Matching is
			// case-sensitive, so "channelinfo" also fails.
			switch (queryType == null ? "" : queryType) {
				case "ChannelInfo": {
					BlockchainInfo
					channelInfo = channel.queryBlockchainInfo();
					logger.debug(
							format("Channel info for %s: ", channelName));
					logger.debug(
							format("Channel height: %s",
								channelInfo.getHeight()));
					// Hashes are returned as lowercase hex text produced by Commons Codec.
					String chainCurrentHash = Hex.encodeHexString(
							channelInfo.getCurrentBlockHash());
					String chainPreviousHash = Hex.encodeHexString(
							channelInfo.getPreviousBlockHash());
					logger.debug(format("Chain current block hash: %s",
							chainCurrentHash));
					logger.debug(format("Chainl previous block hash: %s",
							chainPreviousHash));

					SampleChannel sc = new SampleChannel();
					sc.setChannelName(channelName);
					sc.setHeight(channelInfo.getHeight());
					sc.setChainCurrentHash(chainCurrentHash);
					sc.setChainPreviousHash(chainPreviousHash);
					// If orgName is absent from PeerNames, get returns null and this line throws
					// NullPointerException.
					String peerName = PeerNames.get(orgName)[0];
					String peerLocation = org1.getPeerLocation(peerName);
					peerLocation = peerLocation
							.replace("grpcs://", "")
							.replace("grpc://", "");
					sc.setPeerLocation(peerLocation);

					result.setContent(JacksonUtil.toJSon(sc));
					result.setResult(ResultConstants.STATE_SUCCESS);
					result.setErrors(errors);

				}
				break;
				case "BlockInfo": {
					BlockInfo returnedBlock = null;

					switch (argType == null ? "" : argType) {
						case "TxID": {
							returnedBlock = channel
							.queryBlockByTransactionID(arg);

							String blockNumber =
							String.valueOf(returnedBlock.getBlockNumber());
							String previousHash =
							Hex.encodeHexString(returnedBlock.getPreviousHash());
							String dataHash =
							Hex.encodeHexString(returnedBlock.getDataHash());
							logger.debug(
									format(
											"QueryBlockByTxID returned block with blockNumber: "
													+ "%s ; previous_hash: %s ; data_hash: %s",
											blockNumber,
											previousHash,
											dataHash));
							SampleBlock sb = new SampleBlock();
							sb.setBlockNumber(blockNumber);
							sb.setPreviousHash(previousHash);
							// BlockInfo is not asked for the block's own hash, so it is left empty
							// here and in the BlockNumber branch. Only the BlockHash branch fills
							// it, using the caller's argument.
							sb.setCurrentHash("");
							sb.setDataHash(dataHash);
							result.setContent(JacksonUtil.toJSon(sb));
							result.setResult(ResultConstants.STATE_SUCCESS);
							result.setErrors(errors);
						}
						break;
						case "BlockNumber": {
							returnedBlock = channel
							.queryBlockByNumber(Long.parseLong(arg));

							String blockNumber =
							String.valueOf(returnedBlock.getBlockNumber());
							String previousHash =
							Hex.encodeHexString(returnedBlock.getPreviousHash());
							String dataHash =
							Hex.encodeHexString(returnedBlock.getDataHash());
							logger.debug(format(
									"QueryBlockByNumber returned "
											+ "correct block with blockNumber: "
											+ "%s ; previous_hash: %s ; data_hash: %s",
											blockNumber,
											previousHash,
											dataHash));
							SampleBlock sb = new SampleBlock();
							sb.setBlockNumber(blockNumber);
							sb.setPreviousHash(previousHash);
							sb.setCurrentHash("");
							sb.setDataHash(dataHash);
							result.setContent(JacksonUtil.toJSon(sb));
							result.setResult(ResultConstants.STATE_SUCCESS);
							result.setErrors(errors);
						}
						break;
						case "BlockHash": {
							// Commons Codec turns the hex text into bytes and throws
							// DecoderException on an odd length or a non-hex character. So "0a1b"
							// gives two bytes, while "0a1" fails.
							byte[] hashQuery = Hex.decodeHex(arg.toCharArray());
							returnedBlock = channel
							.queryBlockByHash(hashQuery);

							String blockNumber =
							String.valueOf(returnedBlock.getBlockNumber());
							String previousHash =
							Hex.encodeHexString(returnedBlock.getPreviousHash());
							String dataHash =
							Hex.encodeHexString(returnedBlock.getDataHash());
							logger.debug(
									format("QueryBlockByHash returned block with blockNumber: %s ; previous_hash: %s ; data_hash: %s",
											blockNumber,
											previousHash,
											dataHash));
							SampleBlock sb = new SampleBlock();
							sb.setBlockNumber(blockNumber);
							sb.setPreviousHash(previousHash);
							// Echoes arg exactly as given, so its letter case is the caller's,
							// unlike the lowercase previousHash and dataHash.
							sb.setCurrentHash(arg);
							sb.setDataHash(dataHash);
							result.setContent(JacksonUtil.toJSon(sb));
							result.setResult(ResultConstants.STATE_SUCCESS);
							result.setErrors(errors);
						}
						break;
						default: {
							result.setResult(ResultConstants.STATE_FAIL);
							result.setContent("");
							logger.error(
								PropertiesUtil.getInstance().getErrMsg(
									PropertiesUtil.ArgMissInvalidMsg,
									new String[] { "argType" }));
							Error error = new Error();
							error.setCode(
								PropertiesUtil.getInstance().getErrId(
									PropertiesUtil.ArgMissInvalidId));
							error.setStatement(PropertiesUtil.getInstance()
								.getErrMsg(PropertiesUtil.ArgMissInvalidMsg,
								new String[] { "argType" }));
							errors.add(error);
							result.setErrors(errors);
						}
						  break;
					}
				}
				break;
				case "TransactionInfo": {
					TransactionInfo txInfo = channel.queryTransactionByID(arg);
					logger.info(
							format("TransactionInfo txID: %s ; validation code: %s",
									txInfo.getTransactionID(),
									txInfo.getValidationCode().getNumber()));

					String content = "";
					// The query counts as a success whenever the transaction is found, so
					// STATE_SUCCESS is set for both valid and invalid transactions. Only the
					// content's "result" flag tells them apart.
					if (txInfo.getValidationCode().getNumber() == TxValidationCode.VALID_VALUE) {
						content = "{\"result\":\"true\"}";
					} else {
						content = "{\"result\":\"false\"}";
					}
					result.setContent(content);
					result.setResult(ResultConstants.STATE_SUCCESS);
					result.setErrors(errors);
				}
				break;
				default: {
					result.setResult(ResultConstants.STATE_FAIL);
					result.setContent("");
					logger.error(
							PropertiesUtil.getInstance().getErrMsg(
									PropertiesUtil.ArgMissInvalidMsg,
									new String[] { "queryType" }));
					Error error = new Error();
					error.setCode(
							PropertiesUtil.getInstance().getErrId(
									PropertiesUtil.ArgMissInvalidId));
					error.setStatement(PropertiesUtil.getInstance().getErrMsg(
							PropertiesUtil.ArgMissInvalidMsg,
							new String[] { "queryType" }));
					errors.add(error);
					result.setErrors(errors);
				}
				break;
			}
		}

		return result;
	}

}
