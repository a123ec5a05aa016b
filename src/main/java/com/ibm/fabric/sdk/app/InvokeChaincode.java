/*
 * Invokes a chaincode function on a Fabric channel through the named peer and returns a Result
 * holding the chaincode payload, a transaction-ID message and the errors collected along the way.
 * invokeChaincode looks up the client, org and channel, plus the instantiated chaincode's path and
 * version. It sends a proposal to the peers whose name matches, then judges success from the
 * proposal status and the payload's retCode. Only on success is the endorsed transaction sent to
 * the orderers, in one of two ways. In synchronous mode the call blocks up to the configured wait;
 * in asynchronous mode it hands an OrdererThread to a shared executor, which later publishes the
 * payload to Kafka. insertMsgError merges error entries into the payload JSON when the
 * asynchronous hand-off itself fails.
 */
package com.ibm.fabric.sdk.app;

import com.ibm.fabric.sdk.entity.SampleOrg;
import com.ibm.fabric.sdk.service.entity.ErrorList;
import com.ibm.fabric.sdk.service.entity.Result;
import com.ibm.fabric.sdk.service.entity.ResultConstants;
import com.ibm.fabric.sdk.service.util.JacksonUtil;
import com.ibm.fabric.sdk.service.util.PropertiesUtil;
import com.ibm.fabric.sdk.sql.entity.Transaction;
import com.ibm.fabric.sdk.sql.util.ExecutorsUtil;
import com.ibm.fabric.sdk.sql.util.KafkaMessage;
import com.ibm.fabric.sdk.sql.util.KafkaUtils;
import com.ibm.fabric.sdk.util.ConfigUtil;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.BlockEvent;
import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.ChaincodeResponse;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Orderer;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.SDKUtils;
import org.hyperledger.fabric.sdk.TransactionProposalRequest;
import org.hyperledger.fabric.sdk.exception.TransactionEventException;

/**
 * invoke java链上合约调用api
 */
public class InvokeChaincode {

    /**
     * Shared by the static method and the nested OrdererThread, so log lines written on pool
     * threads also appear under this class.
     */
    private static Logger logger = Logger.getLogger(InvokeChaincode.class);
    /**
     * Read once when the class loads; it supplies the transaction, deploy and proposal wait times
     * and the flag that chooses asynchronous ordering.
     */
    private static final ConfigUtil Config = ConfigUtil.getConfig();

    /**
     * Every member is static, so an instance carries no state.
     */
    public InvokeChaincode() {
    }

    /**
     * One map shared by every call and set as the transient data of each proposal. It starts as an
     * empty map, so the branch below that fills it runs only if the field has been set to null.
     */
    private static Map<String, byte[]> transientMap = new HashMap<>();

    /**
     * Sends a transaction proposal to the named peer and, on success, submits the transaction
     * to the orderers either synchronously or asynchronously depending on configuration.
     */
    public static Result invokeChaincode(String orgName,
                                         String userName,
                                         String channelName,
                                         String peerName,
                                         String chaincodeName,
                                         String functionName,
                                         String[] args) throws Exception {

        /** check config */
        Helper.checkConfig();

        // One Result and one error list are built per call. Later steps add errors but keep going,
        // so a returned Result can carry errors even when its state is success.
        Result result = new Result();
        List<com.ibm.fabric.sdk.service.entity.Error> errors = new ArrayList<>();

        HFClient client = Helper.getClient();

        /** get sampleOrg */
        SampleOrg org1 = Helper.getOrg(orgName);

        // A null channel ends the call at once with a failed Result, "{}" content and one
        // channel-not-found error; nothing is sent to any peer.
        Channel channel = Helper.getChannelForOrg(channelName, orgName, false, userName);
        if (channel == null) {
            result.setResult(ResultConstants.STATE_FAIL);
            result.setContent("{}");
            logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelNotExistMsg, channelName));
            com.ibm.fabric.sdk.service.entity.Error error = new com.ibm.fabric.sdk.service.entity.Error();
            error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChannelNotExistId));
            error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelNotExistMsg, channelName));
            errors.add(error);
            result.setErrors(errors);
            return result;
        }

        /** getInstantiatedChaincodes  */
        String chaincodeInfo = Helper.getChaincodesInfoForChannel(channelName, chaincodeName, "Instantiated");
        String chaincodePath = null;
        String chaincodeVersion = null;
        // A missing instantiated chaincode is handled the same way, with an error that names both
        // the chaincode and the peer.
        if (chaincodeInfo == null) {
            result.setResult(ResultConstants.STATE_FAIL);
            result.setContent("{}");
            logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChaincodeNotExistMsg, chaincodeName, peerName));
            com.ibm.fabric.sdk.service.entity.Error error = new com.ibm.fabric.sdk.service.entity.Error();
            error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChaincodeNotExistId));
            error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChaincodeNotExistMsg, chaincodeName, peerName));
            errors.add(error);
            result.setErrors(errors);
            return result;
        }
        // The info string is split on '#': field 1 becomes the path and field 2 the version, so
        // "a#p#v1" gives path "p" and version "v1". A string with fewer than three fields throws
        // ArrayIndexOutOfBoundsException out of this method.
        chaincodePath = chaincodeInfo.split("#")[1];
        chaincodeVersion = chaincodeInfo.split("#")[2];

        // The configured waits are stored on the channel object before any proposal or ordering
        // step uses it.
        channel.setTransactionWaitTime(Config.getTransactionWaitTime());
        channel.setDeployWaitTime(Config.getDeployWaitTime());

        /** invoke  */
        String invokeTxID = "";
        // Orderers are captured here and reused by both ordering paths. successful keeps only
        // SUCCESS responses, and these endorsements are what sendTransaction later receives.
        Collection<Orderer> orderers = channel.getOrderers();
        Collection<ProposalResponse> successful = new LinkedList<>();
        Collection<ProposalResponse> failed = new LinkedList<>();

        ChaincodeID chaincodeID = ChaincodeID.newBuilder().setName(chaincodeName)
                .setVersion(chaincodeVersion)
                .setPath(chaincodePath).build();

        // Sets the named org user as the signing identity for requests this client creates from
        // here on, including the proposal built next.
        client.setUserContext(org1.getUser(userName));
        TransactionProposalRequest transactionProposalRequest = client.newTransactionProposalRequest();
        transactionProposalRequest.setChaincodeID(chaincodeID);
        transactionProposalRequest.setFcn(functionName);
        transactionProposalRequest.setProposalWaitTime(Config.getProposalWaitTime());
        transactionProposalRequest.setArgs(args);

        if (transientMap == null) {
            transientMap = new HashMap<>();
            transientMap.put("HyperLedgerFabric", "TransactionProposalRequest:JavaSDK".getBytes(StandardCharsets.UTF_8));
            transientMap.put("method", "TransactionProposalRequest".getBytes(StandardCharsets.UTF_8));
        }

        transactionProposalRequest.setTransientMap(transientMap);

        logger.info("发送交易提案到节点");
        // Only peers whose name equals peerName exactly are targeted; if none match, the target
        // collection stays empty.
        Collection<Peer> targetPeers = new Vector<>();

        /** get peers by channel name  */
        Collection<Peer> peers = channel.getPeers();
        for (Peer peer : peers) {
            if (peer.getName().equals(peerName)) {
                targetPeers.add(peer);
            }
        }

        Collection<ProposalResponse> transactionPropResp = channel.sendTransactionProposal(transactionProposalRequest, targetPeers);
        // Each response is sorted by status. invokeTxID ends as the ID of the last successful
        // response and stays empty if none succeeded, which later forces failure.
        for (ProposalResponse response : transactionPropResp) {
            if (response.getStatus() == ChaincodeResponse.Status.SUCCESS) {
                logger.info(String.format("成功的交易提案反馈 Txid: %s, 来自节点 %s",
                        response.getTransactionID(), response.getPeer().getName()));
                invokeTxID = response.getTransactionID();
                successful.add(response);
            } else {
                failed.add(response);
            }
        }
        /** Check that all the proposals are consistent with each other. We should have only one set
         where all the proposals above are consistent. */
        Collection<Set<ProposalResponse>> proposalConsistencySets = SDKUtils.getProposalConsistencySets(transactionPropResp);
        // Any count other than exactly one consistency set only logs and records an error; the
        // call still goes on to judge the payload.
        if (proposalConsistencySets.size() != 1) {
            logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ProposalInconsistentMsg, String.valueOf(proposalConsistencySets.size())));
            com.ibm.fabric.sdk.service.entity.Error error = new com.ibm.fabric.sdk.service.entity.Error();
            error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ProposalInconsistentId));
            error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ProposalInconsistentMsg, String.valueOf(proposalConsistencySets.size())));
            errors.add(error);
        }

        logger.info(String.format("收到 %d 交易提案反馈. 成功且已验证: %d . 失败: %d",
                transactionPropResp.size(), successful.size(), failed.size()));
        // Failed endorsements are reported with their count plus the first failure's message and
        // verification flag, again without stopping the flow.
        if (failed.size() > 0) {
            ProposalResponse firstTransactionProposalResponse = failed.iterator().next();
            logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.EndorserNotEnoughMsg, String.valueOf(failed.size()), firstTransactionProposalResponse.getMessage(),
                    String.valueOf(firstTransactionProposalResponse.isVerified())));
            com.ibm.fabric.sdk.service.entity.Error error = new com.ibm.fabric.sdk.service.entity.Error();
            error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.EndorserNotEnoughId));
            error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.EndorserNotEnoughMsg, String.valueOf(failed.size()), firstTransactionProposalResponse.getMessage(),
                    String.valueOf(firstTransactionProposalResponse.isVerified())));
            errors.add(error);
        }
        logger.info("成功接收到交易提案反馈.");

        // The payload comes from the first response in the returned collection, whether it
        // succeeded or not. A null payload leaves content as "{}", and an empty collection makes
        // next() throw NoSuchElementException.
        ProposalResponse resp = transactionPropResp.iterator().next();
        byte[] payload = resp.getChaincodeActionResponsePayload();
        String content = "{}";
        if (payload != null) {
            content = new String(payload, "UTF-8");
        }
        int status = resp.getChaincodeActionResponseStatus(); //Chaincode's status.
        logger.info(String.format("交易返回数据: %s . 状态码: %s.", content, status));

        // Success needs both a successful endorsement and a payload retCode equal to
        // STATE_SUCCESS. Any other retCode, or no successful endorsement, sets STATE_FAIL, and the
        // ordering block below is then skipped.
        if (!invokeTxID.equals("")) {
            String retCode = JacksonUtil.extractJsonValue(content, "retCode");
            if (retCode.equals(ResultConstants.STATE_SUCCESS)) {
                result.setResult(ResultConstants.STATE_SUCCESS);
            } else {
                result.setResult(ResultConstants.STATE_FAIL);
            }
        } else {
            result.setResult(ResultConstants.STATE_FAIL);
        }
        
        // message has the form {"TransactionID":"<id>"}; with no successful endorsement it is
        // {"TransactionID":""}.
        String message = new StringBuilder().append("{\"TransactionID\":\"").append(invokeTxID).append("\"}").toString();

        /**
         * send transaction to commit
         */
        if (result.getResult().equals(ResultConstants.STATE_SUCCESS)) {
            /**
             * send transaction to commit
             */
            String reqMsgJson = args[0];
            // The first argument is treated as the request JSON whose tranCode and id fill the
            // Transaction record. The flag decides whether this call waits for ordering or returns
            // right after queueing it.
            if (Config.getAsynInvokeSetting()) {
                try {
                    /** 发送异步交易 **/
                    
                    String transcationID = JacksonUtil.extractJsonValue(message, "TransactionID");
                    // The ID is read back out of message. If it comes back empty, queueing is
                    // skipped without any error and the call still reports success.
                    if (transcationID != null && !transcationID.equals("")) {
                        Transaction transaction = new Transaction();
                        transaction.setTransactionID(transcationID);
                        transaction.setTransactionStatus("Waiting"); /// 初始
                        String itemId = JacksonUtil.extractJsonValue(reqMsgJson, "tranCode");
                        String itemType = null;
                        if (itemId != null && !itemId.equals("")) {
                            // The item type is the first two characters of tranCode, so "TR001"
                            // gives "TR". A one-character code throws
                            // StringIndexOutOfBoundsException, which the catch below turns into an
                            // error inside content.
                            itemType = itemId.substring(0, 2);
                        } else {
                            itemId = "";
                            itemType = "";
                        }
                        String traceNo = JacksonUtil.extractJsonValue(reqMsgJson, "id");
                        if (traceNo == null || traceNo.equals("")) {
                            traceNo = "";
                        }
                        transaction.setItemType(itemType);
                        transaction.setItemID(itemId);
                        transaction.setItemContent(reqMsgJson);
                        transaction.setTraceNo(traceNo);
                        transaction.setErrMsg("");
                        Date date = new Date();
                        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Formatting to whole seconds and parsing back drops the fraction:
                        // 10:15:30.789 is stored as 10:15:30.000.
                        transaction.setUpdateTime(Timestamp.valueOf(sdf.format(date)));

                        logger.info(String.format("(数据库插入 成功) : %s", transcationID));

                        // The task receives the proposal payload, which it later publishes to
                        // Kafka as the message body, together with the same successful
                        // endorsements, channel and orderers used here.
                        String msgJson = content;
                        Thread ordererThread = new OrdererThread(
                                transcationID,
                                channel,
                                successful,
                                orderers,
                                msgJson);

                        // The executor runs the task's run() on a pool thread; the Thread object
                        // itself is never started. The cast assumes a ThreadPoolExecutor and
                        // serves only to log the active count, and a failing cast lands in the
                        // catch below.
                        ExecutorService executorService = ExecutorsUtil.getInstance();

                        int threadCount = ((ThreadPoolExecutor) executorService).getActiveCount();
                        logger.info(String.format("当前线程数 : %s", threadCount));

                        // execute returns at once, so the Result keeps STATE_SUCCESS before
                        // ordering has happened. The ordering outcome is only logged and sent to
                        // Kafka, never returned.
                        executorService.execute(ordererThread);
                    }
                } catch (Exception e) {
                    // Failures in the asynchronous hand-off leave the Result state and the errors
                    // list untouched; instead an error entry is merged into content under the
                    // "error" key.
                    logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg, "交易后", String.valueOf(e.getMessage())));
                    ErrorList errorList = new ErrorList();
                    List<com.ibm.fabric.sdk.service.entity.Error> errs = new ArrayList<>();
                    com.ibm.fabric.sdk.service.entity.Error error = new com.ibm.fabric.sdk.service.entity.Error();
                    error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
                    error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg, "交易后", String.valueOf(e.getMessage())));
                    errs.add(error);
                    errorList.setError(errs);
                    content = insertMsgError(content, errorList);
                }
            } else {

                // In the synchronous path this Transaction only collects status and error text,
                // which choose the log line written below.
                Transaction transaction = new Transaction();
                transaction.setTransactionID(invokeTxID);

                logger.info(String.format("同步-发送交易 # %s # 到共识节点 - 开始.", invokeTxID));

                try {
                    // sendTransaction returns a future that completes with the commit event.
                    // thenApply sets the state from isValid, and exceptionally turns any failure,
                    // including one thrown inside thenApply, into a failed state plus an error
                    // entry. Both lambdas change result and errors directly, before get returns.
                    channel.sendTransaction(successful, orderers)
                            .thenApply(transactionEvent -> {
                                if (transactionEvent.isValid()) {
                                    logger.info(String.format("完成交易, 交易ID: %s", transactionEvent.getTransactionID()));
                                    transaction.setTransactionStatus("Success");
                                    transaction.setErrMsg("");
                                    result.setResult(ResultConstants.STATE_SUCCESS);
                                } else {
                                    logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventInvalidMsg));
                                    com.ibm.fabric.sdk.service.entity.Error error = new com.ibm.fabric.sdk.service.entity.Error();
                                    error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.TransEventInvalidId));
                                    error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventInvalidMsg));
                                    errors.add(error);
                                    transaction.setTransactionStatus("Fail");
                                    transaction.setErrMsg(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventInvalidMsg));
                                    result.setResult(ResultConstants.STATE_FAIL);
                                }
                                return null;
                            })
                            .exceptionally(e -> {
                                // When the cause carries a transaction event, that event's ID is
                                // logged too; the error entry is added either way.
                                if (e.getCause() instanceof TransactionEventException) {
                                    BlockEvent.TransactionEvent te = ((TransactionEventException) e.getCause()).getTransactionEvent();
                                    if (te != null) {
                                        logger.error(String.format("交易 %s 失败: %s", te.getTransactionID(), e.getMessage()));
                                    }
                                }
                                logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventFailedMsg, e.getClass().getName(), e.getMessage()));
                                com.ibm.fabric.sdk.service.entity.Error error = new com.ibm.fabric.sdk.service.entity.Error();
                                error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.TransEventFailedId));
                                error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventFailedMsg, e.getClass().getName(), e.getMessage()));
                                errors.add(error);
                                transaction.setTransactionStatus("Fail");
                                transaction.setErrMsg(e.getMessage().toString());
                                result.setResult(ResultConstants.STATE_FAIL);
                                return null;
                            })
                    .get(Config.getTransactionWaitTime(), TimeUnit.SECONDS);
                } catch (Exception e) {
                    // Reached when get times out after the wait in seconds, the thread is
                    // interrupted, or sendTransaction or the exceptionally handler throws. The
                    // state becomes fail, but no error entry is added.
                    logger.error(String.format("交易 %s 失败: %s", invokeTxID, e.getMessage()));
                    transaction.setTransactionStatus("Fail");
                    transaction.setErrMsg(e.getMessage());
                    result.setResult(ResultConstants.STATE_FAIL);
                }

                logger.info(String.format("同步-发送交易 # %s # 到共识节点 - 结束.", invokeTxID));

                // Same tranCode handling as the asynchronous path, but here a too-short code
                // throws out of the method because no catch surrounds it.
                String itemId = JacksonUtil.extractJsonValue(reqMsgJson, "tranCode");
                String itemType = null;
                if (itemId != null && !itemId.equals("")) {
                    itemType = itemId.substring(0, 2);
                } else {
                    itemId = "";
                    itemType = "";
                }
                String traceNo = JacksonUtil.extractJsonValue(reqMsgJson, "id");
                if (traceNo == null || traceNo.equals("")) {
                    traceNo = "";
                }
                transaction.setItemType(itemType);
                transaction.setItemID(itemId);
                transaction.setItemContent(reqMsgJson);
                transaction.setTraceNo(traceNo);
                Date date = new Date();
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                transaction.setUpdateTime(Timestamp.valueOf(sdf.format(date)));
                
                int updateResult = 1;

                // updateResult is fixed at 1, so the log line chosen depends only on whether the
                // status is Success.
                if ((updateResult != 0) && (transaction.getTransactionStatus().equals("Success"))) {
                    logger.info(String.format("(数据库更新 成功) : %s", invokeTxID));
                } else if (updateResult == 0) {
                    logger.info(String.format("(数据库插入 失败) : %s , 跳过托管接口调用阶段，请检查日志", invokeTxID));
                } else {
                    logger.info(String.format("(交易失败) : %s , 跳过托管接口调用阶段，请检查日志", invokeTxID));
                }
            }
        }
        // The Result is filled last, so it includes the synchronous lambdas' changes to result and
        // errors. In asynchronous mode the errors list holds only entries from the proposal stage.
        result.setContent(content);
        result.setMessage(message);
        result.setErrors(errors);
        return result;
    }

    /**
     * Task that carries everything needed to order one endorsed transaction after invokeChaincode
     * has returned. It keeps references to the caller's channel, endorsements and orderers rather
     * than copies.
     */
    private static class OrdererThread extends Thread {

        private String transcationID;
        private Channel channel;
        private Collection<ProposalResponse> successful;
        private Collection<Orderer> orderers;
        private String msgJson;

        public OrdererThread(String transcationID,
                Channel channel,
                Collection<ProposalResponse> successful,
                Collection<Orderer> orderers,
                String msgJson) {
            this.transcationID = transcationID;
            this.channel = channel;
            this.successful = successful;
            this.orderers = orderers;
            this.msgJson = msgJson;
        }

        @Override
        public void run() {
            try {
                // The local Transaction records the outcome only to choose the final log line.
                Transaction transaction = new Transaction();
                transaction.setTransactionID(transcationID);
                logger.info(String.format("异步-发送交易 # %s # 到共识节点 - 开始.", transcationID));
                try {
                    // Same send-and-wait as the synchronous path, but outcomes change only the
                    // local Transaction; nothing reaches the caller's Result.
                    channel.sendTransaction(successful, orderers)
                            .thenApply(transactionEvent -> {
                                if (transactionEvent.isValid()) {
                                    logger.info(String.format("完成交易, 交易ID: %s", transactionEvent.getTransactionID()));
                                    transaction.setTransactionStatus("Success");
                                    transaction.setErrMsg("");
                                } else {
                                    logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventInvalidMsg));
                                    transaction.setTransactionStatus("Fail");
                                    transaction.setErrMsg(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventInvalidMsg));
                                }
                                return null;
                            })
                            .exceptionally(e -> {
                                e.printStackTrace();
                                if (e.getCause() instanceof TransactionEventException) {
                                    BlockEvent.TransactionEvent te = ((TransactionEventException) e.getCause()).getTransactionEvent();
                                    if (te != null) {
                                        logger.error(String.format("交易 %s 失败: %s", te.getTransactionID(), e.getMessage()));
                                    }
                                }
                                logger.error(String.format("交易 %s 失败: %s", transcationID, e.getMessage()));
                                transaction.setTransactionStatus("Fail");
                                transaction.setErrMsg(e.getMessage());
                                return null;
                            })
                    .get(Config.getTransactionWaitTime(), TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error(String.format("交易 %s 失败: %s", transcationID, e.getMessage()));
                    transaction.setTransactionStatus("Fail");
                    // When the exception has no message, as with a bare timeout, a fixed text is
                    // stored instead.
                    transaction.setErrMsg(e.getMessage() == null ? "交易超时" : e.getMessage());
                }
                logger.info(String.format("异步-发送交易 # %s # 到共识节点 - 结束.", transcationID));
                
                /**
                 * send message to kafka
                 */
                KafkaMessage kmsg = new KafkaMessage();
                // The Kafka message is sent after ordering ends, whether it succeeded or failed.
                // It carries the transaction ID and the proposal payload, not the commit outcome.
                kmsg.setTransactionId(transcationID);
                kmsg.setMsg(msgJson);
                KafkaUtils.sendMsgToKafka(kmsg);
                logger.info(String.format("发送至kafka # %s # .", JacksonUtil.toJSon(kmsg)));
                
                int updateResult = 1;
                if ((updateResult != 0) && (transaction.getTransactionStatus().equals("Success"))) {
                    logger.info(String.format("(数据库更新 成功) : %s", transcationID));
                } else if (updateResult == 0) {
                    logger.info(String.format("(数据库插入 失败) : %s , 跳过托管接口调用阶段，请检查日志", transcationID));
                } else {
                    logger.info(String.format("(交易失败) : %s , 跳过托管接口调用阶段，请检查日志", transcationID));
                }

            } catch (Exception e) {
                // The outer catch keeps any failure, including one from the Kafka send, from
                // escaping into the pool thread; the failure is only printed and logged.
                e.printStackTrace();
                logger.error(String.format("(OrdererThread) 交易 %s 异常: %s", transcationID, e.getMessage()));
            }
        }
    }
    
    /**
     * Merges the given errors into a JSON object string under "error" and returns the serialized
     * object. If the input already has an "error" array, each new error is accumulated onto it;
     * otherwise the key is set to the whole list, so "{}" becomes an object whose "error" holds
     * that list. Input that is not a JSON object makes fromObject throw.
     */
    private static String insertMsgError(String inMsg, ErrorList errorList) {
        String outMsg = "";
        JSONObject jsonObject = JSONObject.fromObject(inMsg);
        ErrorList inList = JacksonUtil.extractJsonArray(inMsg, "error", ErrorList.class);
        if (inList != null) {
            for(com.ibm.fabric.sdk.service.entity.Error e : errorList.getError()) {
                jsonObject.accumulate("error", e);
            }
        } else {
            jsonObject.element("error", errorList.getError());
        }
        outMsg = jsonObject.toString();
        return outMsg;
    }

}
