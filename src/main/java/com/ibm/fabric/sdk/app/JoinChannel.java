/*
 * Joins a named peer of an organization to an existing channel. The call fails if the channel is
 * missing, if a peer of that name is already on the channel, or if the organization has no peer
 * configured under that name. For a matching peer, a client Peer is built from its configured
 * location and gRPC properties, joined to the channel, and added to the organization. An event hub
 * with the same name, if configured, is attached before the channel is initialized. The
 * organization is then recorded against the channel through Helper.
 */
package com.ibm.fabric.sdk.app;

import com.ibm.fabric.sdk.entity.SampleOrg;
import com.ibm.fabric.sdk.service.entity.Error;
import com.ibm.fabric.sdk.service.entity.Result;
import com.ibm.fabric.sdk.service.entity.ResultConstants;
import com.ibm.fabric.sdk.service.util.PropertiesUtil;
import com.ibm.fabric.sdk.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.EventHub;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Peer;

public class JoinChannel {

	private static Logger logger = Logger.getLogger(JoinChannel.class);
	private static final ConfigUtil Config = ConfigUtil.getConfig();

	public static Result joinChannel(String orgName, String userName, String channelName, String peerName) throws Exception {
		Helper.checkConfig();

		boolean matched = false;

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
		// The check compares peer names only. A peer already on the channel yields a PeerJoined
		// failure before any join is attempted.
		Collection<Peer> peers = channel.getPeers();
		for (Peer p : peers) {
			if (p.getName().equals(peerName)) {
				result.setResult(ResultConstants.STATE_FAIL);
				result.setContent("");
				logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.PeerJoinedMsg, new String[] { peerName, channelName }));
				Error error = new Error();
				error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.PeerJoinedId));
				error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.PeerJoinedMsg, new String[] { peerName, channelName }));
				errors.add(error);
				result.setErrors(errors);
				return result;
			}
		}
		// There is no break after a match, so every configured name equal to peerName is joined.
		// matched records whether any configured peer had that name.
		for (String pName : org.getPeerNames()) {
			if (pName.equals(peerName)) {
				matched = true;
				// Joining a channel is done under the org's peer admin, which stays set on the
				// client afterwards.
				client.setUserContext(org.getPeerAdmin());
				String peerLocation = org.getPeerLocation(pName);
				Properties peerProperties = Config.getPeerProperties(pName);
				if (peerProperties == null) {
					peerProperties = new Properties();
				}
				// Each option value pairs an amount with its unit: keepalive pings every 5
				// minutes, with 8 seconds allowed for each reply. The maximum inbound message size
				// is 9,000,000 bytes.
				peerProperties.put("grpc.NettyChannelBuilderOption.keepAliveTime", new Object[] { 5L, TimeUnit.MINUTES });
				peerProperties.put("grpc.NettyChannelBuilderOption.keepAliveTimeout", new Object[] { 8L, TimeUnit.SECONDS });
				peerProperties.put("grpc.NettyChannelBuilderOption.maxInboundMessageSize", 9000000);
				Peer peer = client.newPeer(pName, peerLocation, peerProperties);
				channel.joinPeer(peer);
				logger.info(String.format("节点 %s 加入通道 %s", pName, channelName));
				// The peer is also added to the org, so later calls that pick peers from
				// org.getPeers(), such as the install flow, can find it.
				org.addPeer(peer);
				for (String eventHubName : org.getEventHubNames()) {
					// An event hub is attached only when its configured name equals the peer's
					// name, using the same keepalive settings but no message-size option.
					if (eventHubName.equals(peerName)) {
						Properties eventHubProperties = Config.getEventHubProperties(eventHubName);
						eventHubProperties.put("grpc.NettyChannelBuilderOption.keepAliveTime", new Object[] { 5L, TimeUnit.MINUTES });
						eventHubProperties.put("grpc.NettyChannelBuilderOption.keepAliveTimeout", new Object[] { 8L, TimeUnit.SECONDS });
						EventHub eventHub = client.newEventHub(eventHubName, org.getEventHubLocation(eventHubName), eventHubProperties);
						channel.addEventHub(eventHub);
					}
				}
				// Initialization comes after the peer and any event hub are added to the channel.
				channel.initialize();
				Helper.setOrgsForChannel(channelName, orgName);
				result.setResult(ResultConstants.STATE_SUCCESS);
				result.setContent("");
				result.setErrors(errors);
			}
		}
		// No configured peer had the requested name, so nothing was joined and the result carries
		// a PeerNotExist error.
		if (!matched) {
			result.setResult(ResultConstants.STATE_FAIL);
			result.setContent("");
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.PeerNotExistMsg, new String[] { peerName }));
			Error error = new Error();
			error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.PeerNotExistId));
			error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.PeerNotExistMsg, new String[] { peerName }));
			errors.add(error);
			result.setErrors(errors);
		}
		return result;
	}

}
