/*
 * Creates a channel for an organization and returns a Result. createChannel checks the
 * configuration, gets the client from Helper, looks up the org and attaches the user to it. If the
 * channel name already exists, it returns a failure Result. Otherwise constructChannel builds an
 * Orderer for every orderer name of the org and creates the channel through the first one, using
 * the channel's .tx file signed by the org's peer admin. It then adds the remaining orderers, and
 * createChannel records the new channel in Helper.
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
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.ChannelConfiguration;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Orderer;
import org.hyperledger.fabric.sdk.exception.CryptoException;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.hyperledger.fabric.sdk.exception.ProposalException;
import org.hyperledger.fabric.sdk.exception.TransactionException;

/**
 * 创建通道 接口
 */

public class CreateChannel {

    private static Logger logger = Logger.getLogger(CreateChannel.class);
    
    /** 配置 */
    private static final ConfigUtil Config = ConfigUtil.getConfig();

    /** Path of the channel artifacts directory. */
    private static final String ARTIFACTS_PATH = SDKPropertiesUtil.getInstance().getArtifactsPath();

    /**
    * 步骤：
    * 配置 channel 需要信令仓库、机构组织结构和通道结构；
    * 通道在机构管理员认证后，通过配置交易进行创建；
    *
    * @throws Exception
    */
   public static Result createChannel(String orgName, String userName, String channelName) throws Exception {
       // Exceptions from the Helper calls and from constructChannel leave createChannel as
       // exceptions; they are not turned into error entries in the Result.
       Helper.checkConfig();
     //返回结果集
       Result result = new Result();
       List<Error> errors = new ArrayList<Error>();
       Channel channel = null;
       //区块链客户端
       HFClient client = Helper.getClient();
       SampleOrg org1 = Helper.getOrg(orgName);
       // The user is attached to the org before the existence check, so this happens even when the
       // request is rejected below.
       Helper.setUserForOrg(userName, org1);
    //check channel
       if(Helper.checkChannel(channelName) ) {
         //已经存在，直接返回
         result.setResult(ResultConstants.STATE_FAIL);
         result.setContent("");
         // The same formatted message, with the channel name as its only parameter, is logged and
         // stored as the error statement, paired with the ChannelExist error id.
         logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelExistMsg,new String[]{channelName}));
         Error error = new Error();
         error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChannelExistId));
         error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelExistMsg,new String[]{channelName}));
         errors.add(error);
         result.setErrors(errors);
         return result;
       }
       //channel 构造创建通道
       channel = constructChannel(channelName, client, org1);

       // The result is marked successful and the channel is stored in Helper only when a channel
       // was returned; otherwise the Result is returned as a newly constructed one.
       if(channel != null) {
         result.setResult(ResultConstants.STATE_SUCCESS);
         result.setContent("");
         result.setErrors(errors);
         //维护映射表中的channels
         Helper.setChannel(channelName, channel);
       }
       return result;
   }

   /**
    * 构造channel
    * @param client
    * @param org 使用该org处理
    * 1. 设置client的用户上下文
    * 2. 获取相关配置信息（签名文件等）
    * 3. 利用org，client 以及配置信息构造成channel
    * 4. 返回该channel
    */
   public static Channel constructChannel(String channelName, HFClient client, SampleOrg org) 
           throws InvalidArgumentException, IOException, TransactionException,
           ProposalException,  NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException,
           CryptoException {
       logger.info(String.format("构建通道: %s", channelName));
       // 设置client的用户上下文
       client.setUserContext(org.getPeerAdmin());
       //orderer
       Collection<Orderer> orderers = new LinkedList<>();
       // One Orderer is built per name the org lists, in that order, each from Config's properties
       // for that name plus the extra settings below.
       for (String orderName : org.getOrdererNames()) {
           Properties ordererProperties = Config.getOrdererProperties(orderName);
           // Netty options are passed as {value, unit} pairs: a keepalive ping after 5 minutes,
           // and 8 seconds to wait for its reply.
           ordererProperties.put("grpc.NettyChannelBuilderOption.keepAliveTime", new Object[]{5L, TimeUnit.MINUTES});
           ordererProperties.put("grpc.NettyChannelBuilderOption.keepAliveTimeout", new Object[]{8L, TimeUnit.SECONDS});


           // The orderer wait time is passed as a string of milliseconds.
           ordererProperties.put("ordererWaitTimeMilliSecs", Long.toString(ConfigUtil.getOrdererWaitTime()));
           Orderer orderer = client.newOrderer(orderName, org.getOrdererLocation(orderName), ordererProperties);
           orderers.add(orderer);
       }

       // The first orderer sends the channel-creation transaction; if the org lists no orderers,
       // next() throws NoSuchElementException.
       Orderer anOrderer = orderers.iterator().next();
       // It is taken out here so the loop at the end adds only the other orderers to the channel.
       orderers.remove(anOrderer);

       // The configuration transaction is read from ARTIFACTS_PATH/channel/<channelName>.tx; for
       // example, channel "mychannel" reads ARTIFACTS_PATH/channel/mychannel.tx.
       ChannelConfiguration channelConfiguration = new ChannelConfiguration(new File(ARTIFACTS_PATH +  "/channel/" + channelName + ".tx"));

       // The configuration is signed by the org's peer admin, the same identity set as the
       // client's user context above.
       Channel newChannel = client.newChannel(channelName, anOrderer, channelConfiguration, 
                                               client.getChannelConfigurationSignature(channelConfiguration, org.getPeerAdmin()));
       logger.info(String.format("通道创建: %s", channelName));

       // The remaining orderers are added after creation, so the channel knows every orderer the
       // org lists.
       for (Orderer orderer : orderers) {
           newChannel.addOrderer(orderer);
       }

       logger.info(String.format("完成通道初始化: %s", channelName));
       return newChannel;
   }
}
