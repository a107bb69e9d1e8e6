// Operator content of the backend replacement, read from data.json (path setting breath.data,
// default stubs/backend/data.json): hosts, listeners, labels, block words, rooms with their programmes,
// announcements and interactions (votes, bonus, lottery). Programme times in the file are minute
// offsets from the moment the file is loaded, so "live now", "aired today", "upcoming" and the
// 7-day preview are always relative to the current time.
package backend;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

final class Content {
	static final int AUDIO_SECONDS = 5;

	static final class Label {
		String id, name;
	}

	/** A user of the file: a host (with a room), or a listener; mobileNo/password let it sign in. */
	static final class Host {
		String id, nickName, sign, sex, age, constellation, location, mobileNo, password;
		/** Bonus amounts already in the user's wallet. */
		List<Income> incomes = new ArrayList<Income>();
	}

	/** Money a room paid out to a user, minutes from load time (negative: in the past). */
	static final class Income {
		String liveRoomId;
		double amount;
		int minutes;
	}

	static final class Interaction {
		String id, name, type, prize;
		String[] options;
		/** Minutes after the programme start when it opens and closes (close defaults to the programme end). */
		int open;
		Integer close;
		double amount;
		int winners = 1;
		transient Programme programme;
		transient long openMs, closeMs;
	}

	static final class Programme {
		String id, name, presenter, guest, intro, announcement;
		int no;
		/** Minutes from load time to the start, and length in minutes. */
		int start, minutes;
		List<Interaction> interactions = new ArrayList<Interaction>();
		transient Room room;
		transient long startMs, endMs;
	}

	static final class Room {
		String id, name, intro, hostId, chatPic;
		List<String> labels = new ArrayList<String>();
		int fans, listeners;
		boolean paused;
		List<Programme> programmes = new ArrayList<Programme>();
	}

	List<Host> hosts = new ArrayList<Host>();
	List<Host> listeners = new ArrayList<Host>();
	List<Label> labels = new ArrayList<Label>();
	List<String> blockWords = new ArrayList<String>();
	List<Room> rooms = new ArrayList<Room>();

	static Content load() {
		String path = System.getProperty("breath.data", "stubs/backend/data.json");
		Content c;
		try {
			Path file = Paths.get(path);
			if (Files.exists(file)) {
				c = BackendServer.GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Content.class);
			} else {
				try (InputStream in = Content.class.getResourceAsStream("/backend/data.json")) {
					if (in == null) {
						throw new IllegalStateException("no data file at " + file.toAbsolutePath());
					}
					c = BackendServer.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Content.class);
				}
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException("cannot read " + path, e);
		}
		long base = System.currentTimeMillis() / 60000 * 60000;
		for (Room r : c.rooms) {
			for (Programme p : r.programmes) {
				p.room = r;
				p.startMs = base + p.start * 60000L;
				p.endMs = p.startMs + p.minutes * 60000L;
				for (Interaction i : p.interactions) {
					i.programme = p;
					i.openMs = p.startMs + i.open * 60000L;
					i.closeMs = i.close == null ? p.endMs : p.startMs + i.close * 60000L;
				}
			}
		}
		return c;
	}

	Room room(String id) {
		for (Room r : rooms) {
			if (r.id.equals(id)) {
				return r;
			}
		}
		return null;
	}

	Programme programme(String id) {
		for (Room r : rooms) {
			for (Programme p : r.programmes) {
				if (p.id.equals(id)) {
					return p;
				}
			}
		}
		return null;
	}

	Interaction interaction(String id) {
		for (Room r : rooms) {
			for (Programme p : r.programmes) {
				for (Interaction i : p.interactions) {
					if (i.id.equals(id)) {
						return i;
					}
				}
			}
		}
		return null;
	}

	Label label(String id) {
		for (Label l : labels) {
			if (l.id.equals(id)) {
				return l;
			}
		}
		return null;
	}

	/** "10" upcoming, "20" live, "30" ended. */
	static String status(Programme p, long now) {
		return now < p.startMs ? "10" : now < p.endMs ? "20" : "30";
	}

	static Programme live(Room r, long now) {
		for (Programme p : r.programmes) {
			if (p.startMs <= now && now < p.endMs) {
				return p;
			}
		}
		return null;
	}

	/** The earliest programme still to start. */
	static Programme next(Room r, long now) {
		Programme best = null;
		for (Programme p : r.programmes) {
			if (p.startMs > now && (best == null || p.startMs < best.startMs)) {
				best = p;
			}
		}
		return best;
	}

	/** Ended programmes, the latest first. */
	static List<Programme> ended(Room r, long now) {
		List<Programme> out = new ArrayList<Programme>();
		for (Programme p : r.programmes) {
			if (p.endMs <= now) {
				out.add(p);
			}
		}
		out.sort((a, b) -> Long.compare(b.endMs, a.endMs));
		return out;
	}
}
