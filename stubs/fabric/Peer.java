// Stands in for a Fabric 1.0 network (test/dev machine without Docker): one peer (Endorser) and its event hub (Events).
// It endorses proposals by the chaincode they name (cscc JoinChain, lscc, qscc, or the built-in chaincode of
// Chaincode.java), keeps its own ledger and state per channel, validates and commits the orderer's blocks,
// and sends each committed block to the event streams registered with it.
package fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hyperledger.fabric.protos.common.Common;
import org.hyperledger.fabric.protos.common.Common.Block;
import org.hyperledger.fabric.protos.common.Ledger.BlockchainInfo;
import org.hyperledger.fabric.protos.ledger.rwset.Rwset;
import org.hyperledger.fabric.protos.ledger.rwset.kvrwset.KvRwset;
import org.hyperledger.fabric.protos.peer.Chaincode.ChaincodeDeploymentSpec;
import org.hyperledger.fabric.protos.peer.Chaincode.ChaincodeID;
import org.hyperledger.fabric.protos.peer.Chaincode.ChaincodeInvocationSpec;
import org.hyperledger.fabric.protos.peer.EndorserGrpc;
import org.hyperledger.fabric.protos.peer.EventsGrpc;
import org.hyperledger.fabric.protos.peer.FabricProposal;
import org.hyperledger.fabric.protos.peer.FabricProposalResponse;
import org.hyperledger.fabric.protos.peer.FabricProposalResponse.Response;
import org.hyperledger.fabric.protos.peer.FabricTransaction;
import org.hyperledger.fabric.protos.peer.FabricTransaction.TxValidationCode;
import org.hyperledger.fabric.protos.peer.PeerEvents;
import org.hyperledger.fabric.protos.peer.Query;

import com.google.protobuf.ByteString;

import io.grpc.stub.StreamObserver;

/**
 * Endorses proposals and commits blocks for one peer. Every user chaincode runs the key-value
 * logic of Chaincode.run, not the package that was installed.
 */
public class Peer extends EndorserGrpc.EndorserImplBase {

	/** A channel as this peer keeps it: its blocks (with the validation codes), the state, and indexes. */
	static class Ledger {
		final List<Block> blocks = new ArrayList<>();
		final Map<String, ByteString> state = new HashMap<>(); // namespace \0 key -> value
		final Map<String, int[]> txs = new HashMap<>(); // tx id -> block number, index
		final Map<ByteString, Integer> byHash = new HashMap<>();
	}

	/** Simulates one proposal: reads the channel state, collects the read-write set. */
	static class Sim {
		final Map<String, ByteString> state;
		final Map<String, KvRwset.KVRWSet.Builder> sets = new LinkedHashMap<>();

		Sim(Map<String, ByteString> state) {
			this.state = state;
		}

		ByteString get(String ns, String key) {
			sets.computeIfAbsent(ns, k -> KvRwset.KVRWSet.newBuilder()).addReads(KvRwset.KVRead.newBuilder().setKey(key));
			return state.get(ns + "\0" + key);
		}

		void put(String ns, String key, ByteString value) {
			sets.computeIfAbsent(ns, k -> KvRwset.KVRWSet.newBuilder()).addWrites(KvRwset.KVWrite.newBuilder().setKey(key).setValue(value));
		}

		ByteString results() {
			Rwset.TxReadWriteSet.Builder b = Rwset.TxReadWriteSet.newBuilder().setDataModel(Rwset.TxReadWriteSet.DataModel.KV);
			sets.forEach((ns, s) -> b.addNsRwset(Rwset.NsReadWriteSet.newBuilder().setNamespace(ns).setRwset(s.build().toByteString())));
			return b.build().toByteString();
		}
	}

	final String name;
	final Crypto.Identity id;
	final Orderer orderer;
	final Map<String, Query.ChaincodeInfo> installed = new LinkedHashMap<>(); // name:version -> info
	final Map<String, Ledger> ledgers = new HashMap<>();
	final List<StreamObserver<PeerEvents.Event>> listeners = new ArrayList<>();
	final Hub hub = new Hub();

	Peer(String name, Crypto.Identity id, Orderer orderer) {
		this.name = name;
		this.id = id;
		this.orderer = orderer;
	}

	@Override
	public void processProposal(FabricProposal.SignedProposal sp, StreamObserver<FabricProposalResponse.ProposalResponse> out) {
		FabricProposalResponse.ProposalResponse r;
		synchronized (Orderer.LOCK) {
			try {
				r = endorse(sp);
			} catch (Exception e) {
				r = signed(error(e.toString()), ByteString.EMPTY);
			}
		}
		out.onNext(r);
		out.onCompleted();
	}

	private FabricProposalResponse.ProposalResponse endorse(FabricProposal.SignedProposal sp) throws Exception {
		FabricProposal.Proposal p = FabricProposal.Proposal.parseFrom(sp.getProposalBytes());
		Common.Header h = Common.Header.parseFrom(p.getHeader());
		Common.ChannelHeader ch = Common.ChannelHeader.parseFrom(h.getChannelHeader());
		// Only the creator's signature is checked. A Fabric peer also checks that the tx id is the
		// hash of nonce and creator, and checks the channel's writers policy.
		Crypto.verify(orderer.cas, Common.SignatureHeader.parseFrom(h.getSignatureHeader()).getCreator(), sp.getSignature(), sp.getProposalBytes().toByteArray());
		FabricProposal.ChaincodeProposalPayload cpp = FabricProposal.ChaincodeProposalPayload.parseFrom(p.getPayload());
		ChaincodeInvocationSpec cis = ChaincodeInvocationSpec.parseFrom(cpp.getInput());
		String cc = cis.getChaincodeSpec().getChaincodeId().getName();
		List<ByteString> args = cis.getChaincodeSpec().getInput().getArgsList();
		String fn = args.get(0).toStringUtf8();
		Ledger l = ledgers.get(ch.getChannelId());
		Sim sim = new Sim(l == null ? new HashMap<>() : l.state);
		Response resp;
		if (!ch.getChannelId().isEmpty() && l == null)
			resp = error("channel " + ch.getChannelId() + " not found on " + name);
		else if (cc.equals("cscc") && fn.equals("JoinChain"))
			resp = join(Block.parseFrom(args.get(1)));
		else if (cc.equals("lscc"))
			resp = lscc(fn, args, l, sim);
		else if (cc.equals("qscc"))
			resp = qscc(fn, args);
		else if (l == null || sim.get("lscc", cc) == null)
			resp = error("chaincode " + cc + " is not instantiated on channel " + ch.getChannelId());
		else
			resp = Chaincode.run(cc, args, sim);
		if (resp.getStatus() >= 400)
			return signed(resp, ByteString.EMPTY);
		ByteString action = FabricProposal.ChaincodeAction.newBuilder().setResults(sim.results()).setResponse(resp).build().toByteString();
		ByteString hash = ByteString.copyFrom(Crypto.sha256(h.getChannelHeader().toByteArray(), h.getSignatureHeader().toByteArray(),
				cpp.toBuilder().clearTransientMap().build().toByteArray()));
		return signed(resp, FabricProposalResponse.ProposalResponsePayload.newBuilder().setProposalHash(hash).setExtension(action).build().toByteString());
	}

	/** Errors are signed too (with no payload): the SDK 1.0.1 fails hard on JDK 9+ when it cannot parse an endorser cert. */
	private FabricProposalResponse.ProposalResponse signed(Response resp, ByteString payload) {
		try {
			return FabricProposalResponse.ProposalResponse.newBuilder().setVersion(1).setResponse(resp).setPayload(payload)
					.setEndorsement(FabricProposalResponse.Endorsement.newBuilder().setEndorser(id.serialized)
							.setSignature(ByteString.copyFrom(id.sign(payload.toByteArray(), id.serialized.toByteArray())))).build();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Response ok(ByteString payload) {
		return Response.newBuilder().setStatus(200).setPayload(payload).build();
	}

	static Response error(String message) {
		return Response.newBuilder().setStatus(500).setMessage(message).build();
	}

	private static String channelOf(Block b) throws Exception {
		Common.Payload p = Common.Payload.parseFrom(Common.Envelope.parseFrom(b.getData().getData(0)).getPayload());
		return Common.ChannelHeader.parseFrom(p.getHeader().getChannelHeader()).getChannelId();
	}

	/** cscc JoinChain: keeps the channel's ledger from its genesis block on, catching up with the orderer. */
	private Response join(Block genesis) throws Exception {
		String channel = channelOf(genesis);
		List<Block> chain = orderer.chains.get(channel);
		if (ledgers.containsKey(channel))
			return error("peer " + name + " has already joined channel " + channel);
		if (chain == null || !chain.get(0).equals(genesis))
			return error("genesis block of channel " + channel + " is not the orderer's");
		ledgers.put(channel, new Ledger());
		for (Block b : new ArrayList<>(chain))
			commit(channel, b);
		System.out.println(name + " joined " + channel);
		return ok(ByteString.EMPTY);
	}

	private Response lscc(String fn, List<ByteString> args, Ledger l, Sim sim) throws Exception {
		switch (fn) {
		case "install": {
			// Fabric 1.0's lscc lets only an admin of the peer's MSP install. This stub installs
			// for any verified signer and keeps only the name, version and path, not the code
			// package.
			ChaincodeDeploymentSpec cds = ChaincodeDeploymentSpec.parseFrom(args.get(1));
			ChaincodeID cid = cds.getChaincodeSpec().getChaincodeId();
			if (cds.getCodePackage().isEmpty())
				return error("chaincode " + cid.getName() + " has no code package");
			if (installed.containsKey(cid.getName() + ":" + cid.getVersion()))
				return error("chaincode " + cid.getName() + ":" + cid.getVersion() + " already installed on " + name);
			installed.put(cid.getName() + ":" + cid.getVersion(), Query.ChaincodeInfo.newBuilder().setName(cid.getName()).setVersion(cid.getVersion()).setPath(cid.getPath()).build());
			return ok(ByteString.EMPTY);
		}
		case "deploy":
		case "upgrade": {
			ChaincodeDeploymentSpec cds = ChaincodeDeploymentSpec.parseFrom(args.get(2));
			ChaincodeID cid = cds.getChaincodeSpec().getChaincodeId();
			Query.ChaincodeInfo info = installed.get(cid.getName() + ":" + cid.getVersion());
			ByteString current = sim.get("lscc", cid.getName());
			if (l == null || !args.get(1).toStringUtf8().equals(channelOf(l.blocks.get(0))))
				return error("lscc " + fn + " on a wrong channel");
			if (info == null)
				return error("chaincode " + cid.getName() + ":" + cid.getVersion() + " is not installed on " + name);
			if (fn.equals("deploy") && current != null)
				return error("chaincode " + cid.getName() + " already exists on the channel");
			if (fn.equals("upgrade") && (current == null || Query.ChaincodeInfo.parseFrom(current).getVersion().equals(cid.getVersion())))
				return error("chaincode " + cid.getName() + " cannot be upgraded to version " + cid.getVersion());
			Response init = Chaincode.run(cid.getName(), cds.getChaincodeSpec().getInput().getArgsList(), sim);
			if (init.getStatus() >= 400)
				return init;
			sim.put("lscc", cid.getName(), info.toByteString());
			return ok(info.toByteString());
		}
		case "getinstalledchaincodes":
			return ok(Query.ChaincodeQueryResponse.newBuilder().addAllChaincodes(installed.values()).build().toByteString());
		case "getchaincodes": {
			Query.ChaincodeQueryResponse.Builder q = Query.ChaincodeQueryResponse.newBuilder();
			for (Map.Entry<String, ByteString> e : l.state.entrySet())
				if (e.getKey().startsWith("lscc\0"))
					q.addChaincodes(Query.ChaincodeInfo.parseFrom(e.getValue()));
			return ok(q.build().toByteString());
		}
		default:
			return error("lscc: unknown function " + fn);
		}
	}

	private Response qscc(String fn, List<ByteString> args) throws Exception {
		Ledger l = ledgers.get(args.get(1).toStringUtf8());
		if (l == null)
			return error("channel " + args.get(1).toStringUtf8() + " not found on " + name);
		Integer n = null;
		switch (fn) {
		case "GetChainInfo": {
			Common.BlockHeader last = l.blocks.get(l.blocks.size() - 1).getHeader();
			return ok(BlockchainInfo.newBuilder().setHeight(l.blocks.size()).setCurrentBlockHash(ByteString.copyFrom(Orderer.hash(last)))
					.setPreviousBlockHash(last.getPreviousHash()).build().toByteString());
		}
		case "GetBlockByNumber":
			long number = Long.parseLong(args.get(2).toStringUtf8());
			n = number >= 0 && number < l.blocks.size() ? (int) number : null;
			break;
		case "GetBlockByHash":
			n = l.byHash.get(args.get(2));
			break;
		case "GetBlockByTxID":
		case "GetTransactionByID":
			int[] at = l.txs.get(args.get(2).toStringUtf8());
			if (at != null && fn.equals("GetTransactionByID"))
				return ok(FabricTransaction.ProcessedTransaction.newBuilder().setValidationCode(l.blocks.get(at[0]).getMetadata().getMetadata(2).byteAt(at[1]) & 0xff)
						.setTransactionEnvelope(Common.Envelope.parseFrom(l.blocks.get(at[0]).getData().getData(at[1]))).build().toByteString());
			n = at == null ? null : at[0];
			break;
		default:
			return error("qscc: unknown function " + fn);
		}
		return n == null ? error(fn + ": not found") : ok(l.blocks.get(n).toByteString());
	}

	/** Validates and commits a block from the orderer, then sends it to the event streams. */
	void commit(String channel, Block b) throws Exception {
		Ledger l = ledgers.get(channel);
		byte[] filter = new byte[b.getData().getDataCount()];
		for (int i = 0; i < filter.length; i++) {
			Common.Payload p = Common.Payload.parseFrom(Common.Envelope.parseFrom(b.getData().getData(i)).getPayload());
			Common.ChannelHeader ch = Common.ChannelHeader.parseFrom(p.getHeader().getChannelHeader());
			TxValidationCode code = TxValidationCode.VALID;
			if (l.txs.containsKey(ch.getTxId()))
				code = TxValidationCode.DUPLICATE_TXID;
			else if (ch.getType() == Common.HeaderType.ENDORSER_TRANSACTION_VALUE)
				code = validateAndApply(l, p);
			if (!ch.getTxId().isEmpty() && code != TxValidationCode.DUPLICATE_TXID)
				l.txs.put(ch.getTxId(), new int[] { l.blocks.size(), i });
			filter[i] = (byte) code.getNumber();
		}
		Block stored = b.toBuilder().setMetadata(b.getMetadata().toBuilder().setMetadata(Common.BlockMetadataIndex.TRANSACTIONS_FILTER_VALUE, ByteString.copyFrom(filter))).build();
		l.byHash.put(ByteString.copyFrom(Orderer.hash(b.getHeader())), l.blocks.size());
		l.blocks.add(stored);
		PeerEvents.Event event = PeerEvents.Event.newBuilder().setBlock(stored).build();
		for (StreamObserver<PeerEvents.Event> s : new ArrayList<>(listeners))
			try {
				s.onNext(event);
			} catch (RuntimeException e) {
				listeners.remove(s);
			}
	}

	private TxValidationCode validateAndApply(Ledger l, Common.Payload p) throws Exception {
		FabricTransaction.Transaction tx = FabricTransaction.Transaction.parseFrom(p.getData());
		FabricTransaction.ChaincodeActionPayload cap = FabricTransaction.ChaincodeActionPayload.parseFrom(tx.getActions(0).getPayload());
		ByteString prp = cap.getAction().getProposalResponsePayload();
		if (cap.getAction().getEndorsementsCount() == 0)
			return TxValidationCode.ENDORSEMENT_POLICY_FAILURE;
		// Each endorsement need only verify against a known CA. Fabric's VSCC also checks that the
		// endorsements satisfy the chaincode's endorsement policy.
		for (FabricProposalResponse.Endorsement e : cap.getAction().getEndorsementsList())
			try {
				Crypto.verify(orderer.cas, e.getEndorser(), e.getSignature(), prp.toByteArray(), e.getEndorser().toByteArray());
			} catch (Exception ex) {
				return TxValidationCode.ENDORSEMENT_POLICY_FAILURE;
			}
		FabricProposal.ChaincodeAction action = FabricProposal.ChaincodeAction.parseFrom(FabricProposalResponse.ProposalResponsePayload.parseFrom(prp).getExtension());
		Rwset.TxReadWriteSet rw = Rwset.TxReadWriteSet.parseFrom(action.getResults());
		// There is no MVCC check: reads carry no versions, and stale reads still commit. A Fabric
		// peer marks such a tx MVCC_READ_CONFLICT.
		for (Rwset.NsReadWriteSet ns : rw.getNsRwsetList())
			if (!ns.getNamespace().equals("lscc") && !l.state.containsKey("lscc\0" + ns.getNamespace())
					&& KvRwset.KVRWSet.parseFrom(ns.getRwset()).getWritesCount() > 0)
				return TxValidationCode.INVALID_OTHER_REASON;
		for (Rwset.NsReadWriteSet ns : rw.getNsRwsetList())
			for (KvRwset.KVWrite w : KvRwset.KVRWSet.parseFrom(ns.getRwset()).getWritesList())
				if (w.getIsDelete())
					l.state.remove(ns.getNamespace() + "\0" + w.getKey());
				else
					l.state.put(ns.getNamespace() + "\0" + w.getKey(), w.getValue());
		return TxValidationCode.VALID;
	}

	/** The peer's event hub: answers a signed Register with a Register, then streams every committed block. */
	class Hub extends EventsGrpc.EventsImplBase {
		@Override
		public StreamObserver<PeerEvents.SignedEvent> chat(StreamObserver<PeerEvents.Event> out) {
			return new StreamObserver<PeerEvents.SignedEvent>() {
				@Override
				public void onNext(PeerEvents.SignedEvent se) {
					synchronized (Orderer.LOCK) {
						try {
							PeerEvents.Event e = PeerEvents.Event.parseFrom(se.getEventBytes());
							Crypto.verify(orderer.cas, e.getCreator(), se.getSignature(), se.getEventBytes().toByteArray());
							if (e.getEventCase() == PeerEvents.Event.EventCase.REGISTER) {
								// Each committed block goes to every registered stream, whatever
								// event types the Register names. A Fabric event hub sends only
								// the types a client registered for.
								out.onNext(PeerEvents.Event.newBuilder().setRegister(e.getRegister()).build());
								listeners.add(out);
							}
						} catch (Exception ex) {
							out.onError(io.grpc.Status.PERMISSION_DENIED.withDescription(ex.toString()).asRuntimeException());
						}
					}
				}

				@Override
				public void onError(Throwable t) {
					synchronized (Orderer.LOCK) {
						listeners.remove(out);
					}
				}

				@Override
				public void onCompleted() {
					onError(null);
					out.onCompleted();
				}
			};
		}
	}
}
