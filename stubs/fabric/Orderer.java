// Stands in for a Fabric 1.0 network (test/dev machine without Docker): the orderer (AtomicBroadcast).
// Broadcast of a CONFIG_UPDATE creates a channel (genesis block with the orgs' MSPs), broadcast of an
// ENDORSER_TRANSACTION cuts a block of it and hands it to every peer joined to the channel; Deliver serves blocks.
package fabric;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequenceGenerator;
import org.bouncycastle.asn1.DEROctetString;
import org.hyperledger.fabric.protos.common.Common;
import org.hyperledger.fabric.protos.common.Common.Block;
import org.hyperledger.fabric.protos.common.Common.Envelope;
import org.hyperledger.fabric.protos.common.Common.Status;
import org.hyperledger.fabric.protos.common.Configtx;
import org.hyperledger.fabric.protos.orderer.Ab;
import org.hyperledger.fabric.protos.orderer.AtomicBroadcastGrpc;

import com.google.protobuf.ByteString;

import io.grpc.stub.StreamObserver;

/**
 * Acts as a one-node orderer that cuts a block for each broadcast envelope, where a Fabric orderer
 * batches envelopes into blocks. For each envelope it checks only that the creator's signature
 * comes from a known CA, not the channel's writer or creation policies.
 */
public class Orderer extends AtomicBroadcastGrpc.AtomicBroadcastImplBase {

	/** One lock for the whole network: orderer, ledgers, peers and event streams. */
	static final Object LOCK = new Object();

	final Crypto.Identity id;
	final Crypto.Ca ca;
	final List<Crypto.Ca> orgs;
	final List<Crypto.Ca> cas = new ArrayList<>();
	final List<Peer> peers = new ArrayList<>();
	final Map<String, List<Block>> chains = new HashMap<>();

	Orderer(Crypto.Ca ca, String name, List<Crypto.Ca> orgs) throws Exception {
		this.ca = ca;
		this.orgs = orgs;
		id = ca.newIdentity(name);
		cas.add(ca);
		cas.addAll(orgs);
	}

	@Override
	public StreamObserver<Envelope> broadcast(StreamObserver<Ab.BroadcastResponse> out) {
		return new Stream<Envelope>(out) {
			@Override
			public void onNext(Envelope env) {
				Status s;
				synchronized (LOCK) {
					try {
						s = order(env);
					} catch (Exception e) {
						System.err.println("broadcast: " + e);
						s = Status.BAD_REQUEST;
					}
				}
				out.onNext(Ab.BroadcastResponse.newBuilder().setStatus(s).build());
			}
		};
	}

	private Status order(Envelope env) throws Exception {
		Common.Payload p = Common.Payload.parseFrom(env.getPayload());
		Common.ChannelHeader ch = Common.ChannelHeader.parseFrom(p.getHeader().getChannelHeader());
		Common.SignatureHeader sh = Common.SignatureHeader.parseFrom(p.getHeader().getSignatureHeader());
		Crypto.verify(cas, sh.getCreator(), env.getSignature(), env.getPayload().toByteArray());
		String channel = ch.getChannelId();
		if (ch.getType() == Common.HeaderType.ENDORSER_TRANSACTION_VALUE) {
			if (!chains.containsKey(channel))
				return Status.NOT_FOUND;
			append(channel, env);
			return Status.SUCCESS;
		}
		if (ch.getType() != Common.HeaderType.CONFIG_UPDATE_VALUE || chains.containsKey(channel))
			return Status.BAD_REQUEST;
		Configtx.ConfigUpdateEnvelope cue = Configtx.ConfigUpdateEnvelope.parseFrom(p.getData());
		Configtx.ConfigUpdate update = Configtx.ConfigUpdate.parseFrom(cue.getConfigUpdate());
		if (!channel.equals(update.getChannelId()) || cue.getSignaturesCount() == 0)
			return Status.BAD_REQUEST;
		for (Configtx.ConfigSignature sig : cue.getSignaturesList())
			Crypto.verify(cas, Common.SignatureHeader.parseFrom(sig.getSignatureHeader()).getCreator(), sig.getSignature(),
					sig.getSignatureHeader().toByteArray(), cue.getConfigUpdate().toByteArray());
		// the channel's config: the orderer org and the application orgs that the update names, each with its MSP
		Configtx.ConfigGroup.Builder app = Configtx.ConfigGroup.newBuilder();
		for (String msp : update.getWriteSet().getGroupsOrThrow("Application").getGroupsMap().keySet())
			app.putGroups(msp, orgs.stream().filter(o -> o.mspId.equals(msp)).findFirst().orElseThrow(() -> new IllegalArgumentException("unknown org " + msp)).mspGroup());
		Configtx.ConfigGroup group = Configtx.ConfigGroup.newBuilder().putGroups("Application", app.build())
				.putGroups("Orderer", Configtx.ConfigGroup.newBuilder().putGroups(ca.mspId, ca.mspGroup()).build()).build();
		// The genesis config holds only MSP values. A Fabric genesis block also carries policies,
		// batch settings and orderer addresses.
		Configtx.ConfigEnvelope ce = Configtx.ConfigEnvelope.newBuilder().setConfig(Configtx.Config.newBuilder().setSequence(1).setChannelGroup(group)).setLastUpdate(env).build();
		Common.Payload gp = Common.Payload.newBuilder().setHeader(Common.Header.newBuilder()
				.setChannelHeader(Common.ChannelHeader.newBuilder().setType(Common.HeaderType.CONFIG_VALUE).setChannelId(channel).setTimestamp(ch.getTimestamp()).build().toByteString())
				.setSignatureHeader(Common.SignatureHeader.newBuilder().setCreator(id.serialized).setNonce(sh.getNonce()).build().toByteString()))
				.setData(ce.toByteString()).build();
		chains.put(channel, new ArrayList<>());
		append(channel, Envelope.newBuilder().setPayload(gp.toByteString()).setSignature(ByteString.copyFrom(id.sign(gp.toByteArray()))).build());
		System.out.println("channel " + channel + " created with " + app.getGroupsMap().keySet());
		return Status.SUCCESS;
	}

	/** Cuts a block of one envelope (the last config is always block 0) and commits it on the joined peers. */
	private void append(String channel, Envelope env) throws Exception {
		List<Block> chain = chains.get(channel);
		Common.BlockHeader prev = chain.isEmpty() ? null : chain.get(chain.size() - 1).getHeader();
		Common.BlockHeader h = Common.BlockHeader.newBuilder().setNumber(chain.size())
				.setPreviousHash(prev == null ? ByteString.EMPTY : ByteString.copyFrom(hash(prev)))
				.setDataHash(ByteString.copyFrom(Crypto.sha256(env.toByteArray()))).build();
		// The last-config index is always 0, and the signature metadata slot stays empty. A Fabric
		// orderer points at its newest config block and signs each block.
		ByteString lastConfig = Common.Metadata.newBuilder().setValue(Common.LastConfig.newBuilder().setIndex(0).build().toByteString()).build().toByteString();
		Block b = Block.newBuilder().setHeader(h).setData(Common.BlockData.newBuilder().addData(env.toByteString()))
				.setMetadata(Common.BlockMetadata.newBuilder().addMetadata(ByteString.EMPTY).addMetadata(lastConfig).addMetadata(ByteString.EMPTY).addMetadata(ByteString.EMPTY)).build();
		chain.add(b);
		LOCK.notifyAll();
		for (Peer peer : peers)
			if (peer.ledgers.containsKey(channel))
				peer.commit(channel, b);
	}

	/** The block header hash, as SDKUtils.calculateBlockHash computes it. */
	static byte[] hash(Common.BlockHeader h) throws Exception {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		DERSequenceGenerator seq = new DERSequenceGenerator(s);
		seq.addObject(new ASN1Integer(h.getNumber()));
		seq.addObject(new DEROctetString(h.getPreviousHash().toByteArray()));
		seq.addObject(new DEROctetString(h.getDataHash().toByteArray()));
		seq.close();
		return Crypto.sha256(s.toByteArray());
	}

	@Override
	public StreamObserver<Envelope> deliver(StreamObserver<Ab.DeliverResponse> out) {
		return new Stream<Envelope>(out) {
			@Override
			public void onNext(Envelope env) {
				Status s = Status.SUCCESS;
				try {
					Common.Payload p = Common.Payload.parseFrom(env.getPayload());
					Common.SignatureHeader sh = Common.SignatureHeader.parseFrom(p.getHeader().getSignatureHeader());
					Crypto.verify(cas, sh.getCreator(), env.getSignature(), env.getPayload().toByteArray());
					Ab.SeekInfo seek = Ab.SeekInfo.parseFrom(p.getData());
					synchronized (LOCK) {
						List<Block> chain = chains.get(Common.ChannelHeader.parseFrom(p.getHeader().getChannelHeader()).getChannelId());
						if (chain == null)
							s = Status.NOT_FOUND;
						else
							for (long n = position(seek.getStart(), chain), stop = position(seek.getStop(), chain); n <= stop && s == Status.SUCCESS; n++) {
								// A Fabric orderer waits without limit under BLOCK_UNTIL_READY.
								// Here each missing block is waited for at most 60 s, then the
								// reply is NOT_FOUND.
								long until = System.currentTimeMillis() + 60000;
								while (n >= chain.size() && seek.getBehavior() == Ab.SeekInfo.SeekBehavior.BLOCK_UNTIL_READY && System.currentTimeMillis() < until)
									LOCK.wait(1000);
								if (n < chain.size())
									out.onNext(Ab.DeliverResponse.newBuilder().setBlock(chain.get((int) n)).build());
								else
									s = Status.NOT_FOUND;
							}
					}
				} catch (Exception e) {
					System.err.println("deliver: " + e);
					s = Status.BAD_REQUEST;
				}
				out.onNext(Ab.DeliverResponse.newBuilder().setStatus(s).build());
			}
		};
	}

	private static long position(Ab.SeekPosition p, List<Block> chain) {
		switch (p.getTypeCase()) {
		case NEWEST:
			return chain.size() - 1;
		case SPECIFIED:
			return p.getSpecified().getNumber();
		default:
			return 0;
		}
	}

	/** A request stream that ends when the client ends it. */
	abstract static class Stream<T> implements StreamObserver<T> {
		final StreamObserver<?> response;

		Stream(StreamObserver<?> response) {
			this.response = response;
		}

		@Override
		public void onError(Throwable t) {
		}

		@Override
		public void onCompleted() {
			response.onCompleted();
		}
	}
}
