// Stands in for a Fabric 1.0 network (test/dev machine without Docker): the built-in key-value chaincode that the
// peers run for every instantiated user chaincode, in place of the user's Go chaincode.
// init accepts its arguments; invoke <json> stores the json under its "id"; query <{"id":...}> returns what is stored.
package fabric;

import java.io.StringReader;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.hyperledger.fabric.protos.peer.FabricProposalResponse.Response;

import com.google.protobuf.ByteString;

class Chaincode {

	static Response run(String name, List<ByteString> args, Peer.Sim sim) {
		String fn = args.isEmpty() ? "" : args.get(0).toStringUtf8();
		if (fn.equals("init"))
			return Peer.ok(ByteString.EMPTY);
		if (!fn.equals("invoke") && !fn.equals("query"))
			return Peer.error("unknown function " + fn);
		String id = "";
		try {
			JsonObject o = Json.createReader(new StringReader(args.get(1).toStringUtf8())).readObject();
			JsonValue v = o.get("id");
			// A non-string id is stored under its JSON text, while the sample Go chaincode treats
			// such an id as missing.
			id = v == null || v == JsonValue.NULL ? "" : v instanceof JsonString ? ((JsonString) v).getString() : v.toString();
		} catch (RuntimeException e) {
			if (fn.equals("query"))
				return Peer.error("one json argument expected");
		}
		if (fn.equals("query")) {
			ByteString value = sim.get(name, id);
			return value == null ? Peer.error("nothing stored under id " + id) : Peer.ok(value);
		}
		if (id.isEmpty())
			return Peer.ok(ByteString.copyFromUtf8(Json.createObjectBuilder().add("retCode", "01").add("retMsg", "json with an id expected").build().toString()));
		sim.put(name, id, args.get(1));
		return Peer.ok(ByteString.copyFromUtf8(Json.createObjectBuilder().add("retCode", "00").add("retMsg", "stored").add("id", id).build().toString()));
	}
}
