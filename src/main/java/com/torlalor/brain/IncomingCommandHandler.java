/*
 * Decodes and applies binary messages from a peer, each made of a command code byte, a part byte
 * and a payload. processMessage strips the two header bytes and sends key data (code 10) straight
 * to handlePublicKeyPart. It AES-decrypts every other code except 0 and 13, inflates the result
 * and passes the JSON text by code to one handler. The handshake handlers store the peer's public
 * key, FCM token and chat id in a per-sender SharedPreferences file, and deriveAesKey turns them
 * and the local private key into the AES key that later decryption reads. The list handlers parse
 * JSON with Gson, find the list in the ListOfLists singleton, apply timed changes only when they
 * are newer, relay changes to the list's other participants when the message is not flagged as
 * added, mark the data dirty and refresh any open activities.
 */
package com.torlalor.brain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only a Context; each handler builds its own Gson and CommandSender, so no per-message
 * state is carried between calls.
 */
class IncomingCommandHandler
{
	/**
	 * Used for SharedPreferences, the ListOfLists singleton, CommandSender and notifications;
	 * handlers assume it is non-null.
	 */
	Context ctx = null;

	IncomingCommandHandler(Context ctx)
	{
		this.ctx = ctx;
	}

	/**
	 * Stores an FCM token carried by the ACK and has SaveOutSMS acknowledge outgoing messages up
	 * to the given sequence and index. When fResend is set, the per-sender resend counter is reset
	 * even if the JSON did not parse.
	 */
	private void handleAck(String sender, String msgText, boolean fResend)
	{
		Gson gson = new Gson();
		CommObj.ACK ack = gson.fromJson(msgText, CommObj.ACK.class);
		if(ack != null)
		{
			Log.d(IncomingCommandHandler.class.getSimpleName(), "ack: from = " + sender);
			String fcmTokenEnc = ack.getFcmToken();
			if(fcmTokenEnc != null && !fcmTokenEnc.isEmpty())
			{
				try
				{
					// The token arrives Base64 without line wrapping and is read as UTF-8; if
					// decoding fails, the stored token is left unchanged.
					byte[] bytes = Base64.decode(fcmTokenEnc, Base64.NO_WRAP);
					String fcmToken = new String(bytes, "UTF-8");
					Log.d(getClass().getSimpleName(), "ack: fcmToken received");
					ctx.getSharedPreferences(sender, Context.MODE_PRIVATE).edit().putString("fcmToken", fcmToken).apply();
				} catch (UnsupportedEncodingException ex)
				{
				}
			}

			CommObj.SaveOutSMS.getInstance(ctx).ackUpTo(sender, ack.getAckSeq(), ack.getAckIndex(), ctx, fResend);
		}
		if(fResend)
		{
			SharedPreferences connPrefs = ctx.getSharedPreferences(sender, Context.MODE_PRIVATE);
			// Writes only when the counter is non-zero, which avoids a preferences write on every
			// ACK.
			if(0 != connPrefs.getInt("resend_count", 0))
				connPrefs.edit().putInt("resend_count", 0).apply();
		}
	}

	/**
	 * A negative list id or a missing ListOfLists makes this a no-op; deleteList is given the
	 * sender so it can match the list against that peer.
	 */
	private void handleDeleteList(String sender, String msgText)
	{
		Gson gson = new Gson();
		CommObj.DeleteList gsonMsg = gson.fromJson(msgText, CommObj.DeleteList.class);
		if(gsonMsg != null)
		{
			int listId = gsonMsg.getListId();
			if(listId >= 0)
			{
				ListOfLists la = ListOfLists.getInstance(ctx);
				if(la == null)
					return;
				la.deleteList(ctx, listId, sender);
				// Marked dirty right after the change so it gets persisted; the main screen is
				// refreshed only if an instance is currently active.
				ListOfLists.markDirty(ctx);
				MainActivity act = MainActivity.activeInstance;
				if(act != null)
					act.refreshList();
			}
		}
	}

	/**
	 * Runs the four-part connection handshake. Part 0 stores the peer's data and replies with part
	 * 1. Part 1 stores the data, sends a hello and ends the accepting state. Part 2 ends the
	 * connecting state and flags the connection in Firebase. Part 3 only notifies the UI.
	 */
	private void handleGcmInit(String sender, int part, String msgText, String appId)
	{
		SharedPreferences connPrefs = BrainUtils.getConnectionPrefs(ctx, sender);
		boolean connecting = connPrefs.getBoolean("connecting", false);
		boolean accepting = connPrefs.getBoolean("accepting", false);

		// A side in the connecting state accepts only parts 0 and 2, and a side in the accepting
		// state only parts 1 and 3. For example, with connecting true and accepting false, an
		// incoming part 1 is dropped.
		if((connecting && (part == 0 || part == 2)) || (accepting && (part == 1 || part == 3)))
		{
			if(part == 2)
			{
				connPrefs.edit().remove("connecting").apply();

				// The Firebase node is keyed by a SHA-256 Base64 hash of the sender rather than
				// the sender itself, and its value is the string "true".
				String tmpId = BrainUtils.sha256Base64(sender);
				DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference().child("tmp").child(tmpId).child("connected");
				dbRef.setValue("true");

				BrainUtils.notifyConnectionsRefresh(ctx);
				BrainUtils.notifyConnectionChanged(ctx, sender, null);
			}
			else
			{
				boolean fTopicsMatch = false;
				Gson gson = new Gson();
				CommObj.GcmInit gsonMsg = gson.fromJson(msgText, CommObj.GcmInit.class);
				if(gsonMsg != null)
				{
					String _appId = gsonMsg.getAppId();
					// The app id inside the message must equal the one delivered with it, ignoring
					// case; otherwise nothing is stored or sent.
					if(_appId.equalsIgnoreCase(appId))
					{
						String connectionId = BrainUtils.findConnectionIdByAppId(ctx, _appId);
						if(part != 3)
						{
							if(connectionId != null)
							{
								// The defaults "R" and "S" differ, so with neither topic stored a
								// sender whose app id is already known gets part 3 back and
								// nothing is stored.
								String topicRCV = connPrefs.getString("topicRCV", "R");
								String topicSND = connPrefs.getString("topicSND", "S");
								fTopicsMatch = topicRCV.equalsIgnoreCase(topicSND);
								if(!fTopicsMatch)
								{
									new CommandSender(ctx).sendGcmInit(sender, 3);
									return;
								}
							}

							// A null or empty token is stored unchanged; only a non-empty value is
							// Base64-decoded, and a decode failure stores "".
							String fcmTokenEnc = gsonMsg.getFcmToken();
							String fcmToken = fcmTokenEnc;
							if(fcmTokenEnc != null && !fcmTokenEnc.isEmpty())
							{
								try
								{
									byte[] bytes = Base64.decode(fcmTokenEnc, Base64.NO_WRAP);
									fcmToken = new String(bytes, "UTF-8");
									Log.d(getClass().getSimpleName() + ".gcmInit", "fcmToken received");
								} catch (UnsupportedEncodingException ex)
								{
									fcmToken = "";
								}
							}
							int cid_r = gsonMsg.getChatId();
							long sndrTime = gsonMsg.getTime();

							String hash = gsonMsg.getHashLeft();
							String publicKey = gsonMsg.getPublicKey();
							byte[] bytesPuk = Base64.decode(publicKey, Base64.NO_WRAP);
							// new BigInteger(byte[]) reads the bytes as a big-endian
							// two's-complement number, and the key is then saved as a decimal
							// string, which is the form deriveAesKey parses.
							BigInteger biPublicKeyRCV = new BigInteger(bytesPuk);

							// All fields are written through one editor so they are applied
							// together before the reply or the key derivation below reads them.
							SharedPreferences.Editor editor = connPrefs.edit();
							editor.putInt("cidRCV", cid_r);
							editor.putLong("cidRCVtime", sndrTime);
							editor.putString("appId", _appId);
							editor.putString("keyHashRCV", hash);
							editor.putString("keyPublicRCV", biPublicKeyRCV.toString());
							editor.putString("fcmToken", fcmToken);
							editor.apply();

							if(part == 0)
								new CommandSender(ctx).sendGcmInit(sender, 1);
							else if(part == 1)
							{
								CommandSender snd = new CommandSender(ctx);
								snd.sendHello(sender);
								// After this, further parts 1 and 3 from this sender fail the gate
								// above, because accepting is no longer set.
								editor.remove("accepting").apply();
								BrainUtils.notifyConnectionsRefresh(ctx);
								// fTopicsMatch is true here only when a connection for the app id
								// already existed with equal topics; in that case the
								// connection-changed notice is skipped.
								if(!fTopicsMatch)
									BrainUtils.notifyConnectionChanged(ctx, sender, null);
							}
							// Runs for parts 0 and 1 after the peer key is stored. It produces a
							// key only once the local private key keyPrivateSND also exists in the
							// same preferences.
							deriveAesKey(sender);
						}
						else
						{
							// Part 3 stores nothing; it only tells the UI about the connection and
							// the sender.
							if(connectionId != null)
								BrainUtils.notifyConnectionChanged(ctx, sender, connectionId);
							BrainUtils.notifyMainActivities(ctx, sender);
						}
					}
				}
			}
		}
	}

	/**
	 * Combines the stored local private value and the peer's public value, both decimal strings,
	 * into a DH shared secret over the fixed group below. It hashes that secret with SHA-256,
	 * folds it to 16 bytes and saves it Base64-encoded as "aeskey". If either value is missing, or
	 * if a key or algorithm exception occurs, it returns without changing the stored key.
	 */
	@SuppressLint("TrulyRandom")
	private void deriveAesKey(String sender)
	{
		SharedPreferences connPrefs = BrainUtils.getConnectionPrefs(ctx, sender);
		String privateKeySND = connPrefs.getString("keyPrivateSND", null);
		String publicKeyRCV = connPrefs.getString("keyPublicRCV", null);
		if(privateKeySND == null || publicKeyRCV == null)
			return;
		// Diffie-Hellman group parameters: prime p and generator g
		BigInteger p = new BigInteger
			(
				"5316915122802406630108352394124047047998505000076690067968505252306460696195903846762277879962141088642104434309950995283107574544915795527732630067039577834043115549537633484883791753314656947929050979061055627631317563623172945208934425813661729242784505949477966039338553937674467246231529310512227266653084035575747134690500955995535303705748135351337086102513075472365890157827387231123537278488242921816511414075421186112377409814971272476011201057947730934342046040546937916862682256487126643035287110589482950034147949522527343108969883485571092371457634673880751570818497270957726527892360430930623579035153244277549050941008893195034323701077821764445079262887800719501818504138681317008365455825450985080204997725185923133395833978376215746488801081577864699428499145412534464320071757581499798185979218011106278900865842242207994350606693664683331984591912496958426040326932387002592850559290011008783748413672487"
			);
		BigInteger g = new BigInteger
			(
				"3651856220454499639420343700564915226036626876869711707574058681787688842956910300195788829994116103612177781625956762108887705857203658296975690954933771361953360853254347729056578152149636695104013629168669104377285605214946428861252114461185917767863125702644844326912085142480196920795884089537839367626070399342989310435753105473856290319779801847238157781179250432829641117519487271817285338462906751618086682573333444805795212848661408753823931299561204962615641490113297393417592971048755956995350454454836161372049940860961163972115256434052005887032651983154444764771296740755518659434094558252054536473637498557329798459337232893820978404330619438281095902048323578779982718595143573133167908076269497451946925734017296492426328188346895994507918531218596880904472808287948931937870629068190152815564815805991328704104827429825197742711566158316101072816400655215347472670440896278457030867133953986283107928223343"
			);
		BigInteger biPrivateKeySND = new BigInteger(privateKeySND);
		BigInteger biPublicKeyRCV = new BigInteger(publicKeyRCV);
		try
		{
			// Called before any KeyFactory or KeyAgreement lookup so that its setup is in place
			// for the "DH" algorithm requests.
			SecurityInit.apply();

			DHPrivateKeySpec dhPrivateKeySpec = new DHPrivateKeySpec(biPrivateKeySND, p, g);
			KeyFactory keyFactory = KeyFactory.getInstance("DH");
			PrivateKey privateKey = keyFactory.generatePrivate(dhPrivateKeySpec);

			DHPublicKeySpec dhPublicKeySpec = new DHPublicKeySpec(biPublicKeyRCV, p, g);
			keyFactory = KeyFactory.getInstance("DH");
			PublicKey publicKey = keyFactory.generatePublic(dhPublicKeySpec);

			KeyAgreement keyAgreement = KeyAgreement.getInstance("DH");
			keyAgreement.init(privateKey);
			// There are only two parties, so a single doPhase marked as the last phase completes
			// the agreement.
			keyAgreement.doPhase(publicKey, true);
			byte[] sharedSecret = keyAgreement.generateSecret();

			if(sharedSecret != null)
			{
				MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
				sha256.update(sharedSecret);
				byte[] digestValue = sha256.digest();

				// fold the 32-byte digest into a 16-byte AES key
				int keyLength = 16;
				// Example: byte 0 becomes digest[0] XOR digest[16], and so on up to byte 15, which
				// becomes digest[15] XOR digest[31]; the upper 16 bytes are then not encoded.
				for(int i = 0; i < keyLength; ++i)
					digestValue[i] ^= digestValue[i + keyLength];

				String aesKey = Base64.encodeToString(digestValue, 0, keyLength, Base64.NO_WRAP);

				SharedPreferences.Editor editor = connPrefs.edit();
				editor.putString("aeskey", aesKey);
				editor.apply();

				// Sent only after the key is stored, so a listener that reacts can already decrypt
				// with the new key.
				BrainUtils.notifyContactUpdated(sender);
			}
		} catch(NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException ignored)
		{
		}
	}

	/**
	 * Replies with this device's notify settings for the list. The flag in the reply is true when
	 * the list has no admin, so the peer looks the list up as one added by us; no reply is sent if
	 * the list or its settings are missing.
	 */
	private void handleGetListSettings(String sender, String msgText)
	{
		Gson gson = new Gson();
		CommObj.GetListSettings gsonMsg = gson.fromJson(msgText, CommObj.GetListSettings.class);
		if(gsonMsg != null)
		{
			int listId = gsonMsg.getListId();
			if(listId >= 0)
			{
				ListOfLists la = ListOfLists.getInstance(ctx);
				if(la == null)
					return;
				String admin = null;
				// In all list handlers, a message flagged as added refers to a list that the
				// sender administers, so the lookup uses the sender as admin. An unflagged message
				// refers to a list with no admin here.
				if(gsonMsg.isAdded())
					admin = sender;
				ListOfItems lst = la.findByIdAdmin(listId, admin);
				if(lst != null)
				{
					CommObj.ListSettings listSettings = lst.loadNotifySettings(ctx);
					if(listSettings != null)
					{
						CommObj.SetListSettings gsonRsp = new CommObj.SetListSettings(lst.getId(), lst.getAdmin() == null, listSettings);
						new CommandSender(ctx).sendSetListSettings(sender, gsonRsp);
					}
				}
			}
		}
	}

	/**
	 * Applies a batch move from the sender. A missing or empty move vector is ignored, and the
	 * list is still marked dirty and the screens refreshed when the list itself is not found.
	 */
	private void handleMoveItems(String sender, String msgText)
	{
		Gson gson = new Gson();
		CommObj.MoveItems gsonMsg = gson.fromJson(msgText, CommObj.MoveItems.class);
		if(gsonMsg != null)
		{
			if(gsonMsg.vmi != null && gsonMsg.vmi.size() > 0)
			{
				int listId = gsonMsg.getListId();
				if(listId >= 0)
				{
					ListOfLists la = ListOfLists.getInstance(ctx);
					if(la == null)
						return;
					String admin = null;
					if(gsonMsg.isAdded())
						admin = sender;
					ListOfItems lst = la.findByIdAdmin(listId, admin);
					if(lst != null)
						lst.moveItems(sender, gsonMsg.vmi, ctx, gsonMsg.getTime());
					ListOfLists.markDirty(ctx);
					ListActivity lactC = ListActivity.current;
					if(lactC != null)
						lactC.markListUpdated(listId, admin);
					MainActivity actM = MainActivity.activeInstance;
					if(actM != null)
						actM.refreshList();
				}
			}
		}
	}

	/**
	 * A fresh MultiCmd gets this handler, so the public item handlers below can be called with
	 * that MultiCmd instead of the null that processMessage passes for single commands.
	 */
	private void handleMultiCmd(String sender, String msgText)
	{
		CommObj.MultiCmd multiCmd = new CommObj.MultiCmd();
		multiCmd.dispatch(this, sender, msgText);
	}

	/**
	 * The payload is a whole list serialized as ListOfItems. It is stamped with the sender as
	 * owner, added, and used to clear acknowledged pending outgoing messages for the same list id.
	 */
	private void handleSaveList(String sender, String msgText)
	{
		final Gson gson = new Gson();
		ListOfItems lst = gson.fromJson(msgText, ListOfItems.class);
		if(lst != null)
		{
			lst.assignOwner(sender);
			ListOfLists la = ListOfLists.getInstance(ctx);
			if(la == null)
				return;
			int listId = lst.getId();
			la.addList(lst);
			ListOfLists.markDirty(ctx);
			// The contact is flagged as changed only when removeAcked reports that something was
			// removed.
			if(CommObj.SaveOutSMS.getInstance(ctx).removeAcked(ctx, listId))
				BrainUtils.notifyContactChanged(ctx, sender);
			MainActivity act = MainActivity.activeInstance;
			if(act != null)
				act.refreshList();
		}
	}

	/**
	 * Wall-clock milliseconds of the last initialize call.
	 */
	public static long lastUpdateTime = 0;

	/**
	 * Static setup: records the time, refreshes open activities and schedules the icon update
	 * alarm.
	 */
	public static void initialize(Context ctx)
	{
		lastUpdateTime = System.currentTimeMillis();
		BrainUtils.refreshActivities(ctx);
		AlarmUpdateIcon.schedule(ctx);
	}

	/**
	 * Only lists with no admin here are searched, so a sender can remove itself only from lists
	 * administered on this device.
	 */
	private void handleRemoveParticipant(String sender, String msgText)
	{
		Gson gson = new Gson();
		CommObj.RemoveParticipant gsonMsg = gson.fromJson(msgText, CommObj.RemoveParticipant.class);
		if(gsonMsg != null)
		{
			int listId = gsonMsg.getListId();
			if(listId >= 0)
			{
				ListOfLists la = ListOfLists.getInstance(ctx);
				if(la == null)
					return;
				ListOfItems lst = la.findByIdAdmin(listId, null);
				if(lst == null)
					return;
				lst.removePartByName(sender);
				ListOfLists.markDirty(ctx);
				MainActivity act = MainActivity.activeInstance;
				if(act != null)
					act.refreshList();
			}
		}
	}

	/**
	 * Renames a list when the message time is strictly newer than the last rename. For example,
	 * with 1000 stored, a message at 1000 is ignored and one at 1001 is applied, so repeated
	 * deliveries do nothing.
	 */
	private void handleRenameList(String sender, String msgText)
	{
		Gson gson = new Gson();
		CommObj.RenameList gsonMsg = gson.fromJson(msgText, CommObj.RenameList.class);
		if(gsonMsg != null)
		{
			String newName = gsonMsg.getName();
			int listId = gsonMsg.getListId();
			if(listId >= 0 && newName != null && newName.length() > 0)
			{
				ListOfLists la = ListOfLists.getInstance(ctx);
				if(la == null)
					return;
				String admin = null;
				if(gsonMsg.isAdded())
					admin = sender;
				ListOfItems lst = la.findByIdAdmin(listId, admin);
				if(lst != null)
				{
					long time = gsonMsg.getTime();
					if(time > lst.getTimeLastRename())
					{
						lst.setTimeLastRename(time);
						lst.setName(newName);
						// For a list administered here, the rename is relayed as added to every
						// participant except the sender, keeping the original time so each copy
						// applies the same ordering test.
						if(!gsonMsg.isAdded())
						{
							CommandSender snd = new CommandSender(ctx);
							for(int i = 0; i < lst.getPartCount(); i++)
							{
								String p = lst.getPart(i);
								if(!p.equals(sender))
									snd.sendRenameList(p, listId, true, newName, time);
							}
						}
						ListOfLists.markDirty(ctx);
						MainActivity act = MainActivity.activeInstance;
						if(act != null)
							act.refreshList();
					}
				}
			}
		}
	}

	/**
	 * Requires exactly 15 labels; an array of any other length, or a message that is not newer
	 * than the last label change, leaves the list untouched.
	 */
	private void handleColorLabels(String sender, String msgText)
	{
		Gson gson = new Gson();
		CommObj.ColorLabels gsonMsg = gson.fromJson(msgText, CommObj.ColorLabels.class);
		if(gsonMsg != null)
		{
			int listId = gsonMsg.getListId();
			String[] labels = gsonMsg.getColorLabels();
			if(listId >= 0 && labels != null && labels.length == 15)
			{
				ListOfLists la = ListOfLists.getInstance(ctx);
				if(la == null)
					return;
				String admin = null;
				if(gsonMsg.isAdded())
					admin = sender;
				ListOfItems lst = la.findByIdAdmin(listId, admin);
				if(lst != null)
				{
					long time = gsonMsg.getTime();
					if(time > lst.getTimeLastColorLabels())
					{
						lst.setColumnLabels(labels);
						lst.setTimeLastColorLabels(time);
						if(!gsonMsg.isAdded())
						{
							// One forward object is built and reused for every participant,
							// carrying the original time and the added flag.
							CommObj.ColorLabels forward = new CommObj.ColorLabels(listId, true, time, labels);
							CommandSender snd = new CommandSender(ctx);
							for(int i = 0; i < lst.getPartCount(); i++)
							{
								String p = lst.getPart(i);
								if(!p.equals(sender))
									snd.sendColorLabels(p, forward);
							}
						}
						ListOfLists.markDirty(ctx);
						PrefsListActivity prefsAct = PrefsListActivity.current;
						if(prefsAct != null)
							prefsAct.reloadLabels();
					}
				}
			}
		}
	}

	/**
	 * Same pattern as the labels, but the color map must have exactly 14 entries; the list screen
	 * and the preferences screen are both refreshed.
	 */
	private void handleColorMapping(String sender, String msgText)
	{
		Gson gson = new Gson();
		CommObj.ColorMapping gsonMsg = gson.fromJson(msgText, CommObj.ColorMapping.class);
		if(gsonMsg != null)
		{
			int listId = gsonMsg.getListId();
			int[] colorMap = gsonMsg.getColorMap();
			if(listId >= 0 && colorMap != null && colorMap.length == 14)
			{
				ListOfLists la = ListOfLists.getInstance(ctx);
				if(la == null)
					return;
				String admin = null;
				if(gsonMsg.isAdded())
					admin = sender;
				ListOfItems lst = la.findByIdAdmin(listId, admin);
				if(lst != null)
				{
					long time = gsonMsg.getTime();
					if(time > lst.getTimeLastColorMapping())
					{
						lst.setColorMapping(colorMap);
						lst.setTimeLastColorMapping(time);
						if(!gsonMsg.isAdded())
						{
							CommObj.ColorMapping forward = new CommObj.ColorMapping(listId, true, time, colorMap);
							CommandSender snd = new CommandSender(ctx);
							for(int i = 0; i < lst.getPartCount(); i++)
							{
								String p = lst.getPart(i);
								if(!p.equals(sender))
									snd.sendColorMapping(p, forward);
							}
						}
						ListOfLists.markDirty(ctx);
						ListActivity lactC = ListActivity.current;
						if(lactC != null)
							lactC.markListUpdated(listId, admin);
						PrefsListActivity prefsAct = PrefsListActivity.current;
						if(prefsAct != null)
							prefsAct.reloadColors();
					}
				}
			}
		}
	}

	/**
	 * Same pattern with exactly 13 sort ranks. Both sortItems passes run before relaying, so the
	 * local order matches the new ranks before the screens redraw.
	 */
	private void handleColorSorting(String sender, String msgText)
	{
		Gson gson = new Gson();
		CommObj.ColorSorting gsonMsg = gson.fromJson(msgText, CommObj.ColorSorting.class);
		if(gsonMsg != null)
		{
			int listId = gsonMsg.getListId();
			int[] colorSorts = gsonMsg.getColorSorts();
			if(listId >= 0 && colorSorts != null && colorSorts.length == 13)
			{
				ListOfLists la = ListOfLists.getInstance(ctx);
				if(la == null)
					return;
				String admin = null;
				if(gsonMsg.isAdded())
					admin = sender;
				ListOfItems lst = la.findByIdAdmin(listId, admin);
				if(lst != null)
				{
					long time = gsonMsg.getTime();
					if(time > lst.getTimeLastColorSorting())
					{
						lst.setSortingOrder(colorSorts);
						lst.setTimeLastColorSorting(time);
						lst.sortItems(false);
						lst.sortItems(true);
						if(!gsonMsg.isAdded())
						{
							CommObj.ColorSorting forward = new CommObj.ColorSorting(listId, true, time, colorSorts);
							CommandSender snd = new CommandSender(ctx);
							for(int i = 0; i < lst.getPartCount(); i++)
							{
								String p = lst.getPart(i);
								if(!p.equals(sender))
									snd.sendColorSorting(p, forward);
							}
						}
						ListOfLists.markDirty(ctx);
						ListActivity lactC = ListActivity.current;
						if(lactC != null)
							lactC.markListUpdated(listId, admin);
						PrefsListActivity prefsAct = PrefsListActivity.current;
						if(prefsAct != null)
							prefsAct.reloadSortingOrder();
					}
				}
			}
		}
	}

	/**
	 * Stores the sender's settings for the list under the sender's name; handleAddItem later reads
	 * them through getOtherSettings to decide whether that participant is notified.
	 */
	private void handleSetListSettings(String sender, String msgText)
	{
		Gson gson = new Gson();
		CommObj.SetListSettings gsonMsg = gson.fromJson(msgText, CommObj.SetListSettings.class);
		if(gsonMsg != null)
		{
			int listId = gsonMsg.getListId();
			if(listId >= 0)
			{
				ListOfLists la = ListOfLists.getInstance(ctx);
				if(la == null)
					return;
				String admin = null;
				if(gsonMsg.isAdded())
					admin = sender;
				ListOfItems lst = la.findByIdAdmin(listId, admin);
				if(lst != null)
				{
					lst.putOtherSettings(sender, gsonMsg.getListSettings());
					ListOfLists.markDirty(ctx);
				}
			}
		}
	}

	/**
	 * Code 9 is decrypted and inflated like the others and then dropped here.
	 */
	private void handleIgnored(String sender, String msgText)
	{
	}

	/**
	 * Handles code 10, which arrives neither encrypted nor compressed. The stored hash bytes are
	 * placed in front of the received bytes to rebuild the peer's public value. For example, 8
	 * hash bytes and 120 payload bytes give a 128-byte number, which is stored before the AES key
	 * is derived.
	 */
	private void handlePublicKeyPart(String sender, int part, byte[] bytes)
	{
		if(bytes == null)
			return;

		String rcvKeyHash = CommandSender.getRcvKeyHash(ctx, sender);
		byte[] bytesHash = Base64.decode(rcvKeyHash, Base64.NO_WRAP);
		byte[] bytesKey = new byte[bytesHash.length + bytes.length];
		System.arraycopy(bytesHash, 0, bytesKey, 0, bytesHash.length);
		System.arraycopy(bytes, 0, bytesKey, bytesHash.length, bytes.length);
		BigInteger biPublicKeyRCV = new BigInteger(bytesKey);

		SharedPreferences connPrefs = BrainUtils.getConnectionPrefs(ctx, sender);
		SharedPreferences.Editor editor = connPrefs.edit();
		editor.putString("keyPublicRCV", biPublicKeyRCV.toString());
		editor.apply();

		deriveAesKey(sender);

		// Part 0 is answered with our own key data as part 1. Part 1 completes the exchange and
		// attaches the sender to every list owned by the sender.
		if(part == 0)
			new CommandSender(ctx).sendKeyData(sender, 1);
		else if(part == 1)
		{
			ListOfLists la = ListOfLists.getInstance(ctx);
			if(la == null)
				return;
			ListOfItems lst;
			// The loop stops only when findByOwner returns null, so onPartAdded and addPart must
			// each change the list in a way that findByOwner no longer matches it.
			while((lst = la.findByOwner(sender)) != null)
			{
				if(lst.hasPart(sender))
					lst.onPartAdded(sender);
				else
				{
					lst.addPart(sender);
					// A new participant gets a copy of the full list; one already present is only
					// told it was added again.
					new CommandSender(ctx).sendListOfItems(sender, lst.duplicate());
				}
			}
			ListOfLists.markDirty(ctx);
			MainActivity act = MainActivity.activeInstance;
			if(act != null)
				act.refreshList();
		}
	}

	/**
	 * Applies a sort-mode change when the message time is newer than the last one, then relays it
	 * and refreshes the preferences and list screens.
	 */
	private void handleSort(String sender, String msgText)
	{
		Gson gson = new Gson();
		CommObj.Sort gsonMsg = gson.fromJson(msgText, CommObj.Sort.class);
		if(gsonMsg != null)
		{
			int listId = gsonMsg.getListId();
			if(listId >= 0)
			{
				ListOfLists la = ListOfLists.getInstance(ctx);
				if(la == null)
					return;
				String admin = null;
				if(gsonMsg.isAdded())
					admin = sender;
				ListOfItems lst = la.findByIdAdmin(listId, admin);
				if(lst != null)
				{
					long time = gsonMsg.getTime();
					if(time > lst.getTimeLastSortChange())
					{
						lst.applySortMode(gsonMsg.getSortOrder());
						lst.setTimeLastSortChange(time);
						if(!gsonMsg.isAdded())
						{
							CommObj.Sort forward = new CommObj.Sort(listId, true, time, gsonMsg.getSortOrder());
							CommandSender snd = new CommandSender(ctx);
							for(int i = 0; i < lst.getPartCount(); i++)
							{
								String p = lst.getPart(i);
								if(!p.equals(sender))
									snd.sendSort(p, forward);
							}
						}
						ListOfLists.markDirty(ctx);
						PrefsListActivity prefsAct = PrefsListActivity.current;
						if(prefsAct != null)
							prefsAct.refreshPreferences();
						ListActivity lactC = ListActivity.current;
						if(lactC != null)
							lactC.markListUpdated(listId, admin);
					}
				}
			}
		}
	}

	/**
	 * Adds an item sent by a participant. On a list administered here with a non-zero sort mode, a
	 * weight that collides with an item of the same color is moved between that item and its
	 * successor, and the sender is told the new weight with a modify command. On unsorted lists
	 * the weight is discarded.
	 */
	public void handleAddItem(CommObj.MultiCmd multiCmd, String sender, String msgText)
	{
		Gson gson = new Gson();
		CommObj.AddItem gsonMsg = gson.fromJson(msgText, CommObj.AddItem.class);
		if(gsonMsg != null)
		{
			int listId = gsonMsg.getListId();
			if(listId >= 0)
			{
				ListOfLists la = ListOfLists.getInstance(ctx);
				if(la == null)
					return;
				String admin = null;
				if(gsonMsg.isAdded())
					admin = sender;
				ListOfItems lst = la.findByIdAdmin(listId, admin);
				if(lst != null)
				{
					boolean fWeightWasChanged = false;
					String weightText = gsonMsg.getWeightText();
					if(lst.getSortMode() != 0)
					{
						if(!gsonMsg.isAdded())
						{
							// place the item between an item with the same weight and its successor
							Vector<Item> colorItems = lst.getItemsByColor(gsonMsg.getColorIndex());
							// Example: same-color items weigh "b" then "d". An incoming "b"
							// becomes midSortKey("b", "d"), and an incoming "d" on the last item
							// becomes midSortKey("d", "").
							boolean fWeightFound = false;
							for(int i = 0; i < colorItems.size(); ++i)
							{
								Item otherItem = colorItems.elementAt(i);
								String otherWeight = otherItem.getWeight();
								if(otherWeight != null && otherWeight.equals(weightText))
								{
									fWeightFound = true;
									String otherWeightNext = "";
									if(i < colorItems.size() - 1)
									{
										Item otherItemNext = colorItems.elementAt(i + 1);
										otherWeightNext = otherItemNext.getWeight();
									}
									weightText = Item.midSortKey(otherWeight, otherWeightNext);
									break;
								}
							}
							fWeightWasChanged = fWeightFound;
						}
					}
					else
						weightText = null;
					Item item = lst.addItem(gsonMsg.isChecked(), gsonMsg.getWarehouse(), gsonMsg.getColorIndex(), gsonMsg.getAmountText(), gsonMsg.getUnitText(), weightText);
					if(item != null)
					{
						// The sender's own item id and name are kept so later delete and modify
						// messages from that sender can find this item.
						item.m_owner_id = gsonMsg.getItemId();
						item.m_owner = sender;
						if(fWeightWasChanged)
							item.setTimeLastModified(TimeService.getTime(ctx));
						if(!gsonMsg.isChecked())
							lst.markNotified(ctx, item.getId());
						if(!gsonMsg.isAdded())
						{
							CommandSender snd = new CommandSender(ctx);
							for(int i = 0; i < lst.getPartCount(); i++)
							{
								String p = lst.getPart(i);
								if(!p.equals(sender))
								{
									// Only an unchecked item triggers a notification, and only for
									// participants whose stored settings say yes.
									boolean fNotify = false;
									if(!gsonMsg.isChecked())
									{
										CommObj.ListSettings listSettings = lst.getOtherSettings(p);
										if(listSettings != null && listSettings.isNotifyYes())
											fNotify = true;
									}
                                    snd.sendAddItem(multiCmd, p, listId, item, gsonMsg.isChecked(), true, fNotify);
								}
								else if(fWeightWasChanged)
									snd.sendModifyItem(multiCmd, p, listId, true, item, item.getOwnerId(), gsonMsg.isChecked());
							}
						}
					}
				}
				// Runs even when the list was not found, so the list is still marked dirty and
				// open screens are redrawn.
				ListOfLists.markDirty(ctx);
				ListActivity lactC = ListActivity.current;
				if(lactC != null)
					lactC.markListUpdated(listId, gsonMsg.isAdded() ? sender : null);
				MainActivity actM = MainActivity.activeInstance;
				if(actM != null)
					actM.refreshList();
			}
		}
	}

	/**
	 * Returns the decrypted bytes, or null if no key is stored, the stored key is not 16 bytes, or
	 * decryption fails. A wrong key usually ends in a padding error and therefore also yields
	 * null.
	 */
	public byte[] decryptWithAesKey(String sender, byte[] ciphertext)
	{
		byte[] clearbytes = null;
		SharedPreferences connPrefs = BrainUtils.getConnectionPrefs(ctx, sender);
		String aesKey = connPrefs.getString("aeskey", null);
		if(aesKey == null)
			return null;
		byte[] _key = Base64.decode(aesKey, Base64.NO_WRAP);
		if(_key != null && _key.length == 16)
		{
			SecretKeySpec key = new SecretKeySpec(_key, "AES");
			// The IV is 16 zero bytes, so the peer must encrypt with the same IV for decryption to
			// work.
			byte[] ivZeroes = new byte[16];
			try
			{
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivZeroes));
				clearbytes = cipher.doFinal(ciphertext);
			} catch(NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ignored)
			{
			}
		}
		return clearbytes;
	}

	/**
	 * Deletes the referenced item; deleteItem returns the item's position, or a negative number if
	 * it was not found.
	 */
	public void handleDelItem(CommObj.MultiCmd multiCmd, String sender, String msgText)
	{
		Gson gson = new Gson();
		CommObj.DelItem gsonMsg = gson.fromJson(msgText, CommObj.DelItem.class);
		if(gsonMsg != null)
		{
			int listId = gsonMsg.getListId();
			if(listId >= 0)
			{
				ListOfLists la = ListOfLists.getInstance(ctx);
				if(la == null)
					return;
				String admin = null;
				if(gsonMsg.isAdded())
					admin = sender;
				ListOfItems lst = la.findByIdAdmin(listId, admin);
				if(lst != null)
				{
					int pos = lst.deleteItem(multiCmd, sender, gsonMsg.isChecked(), gsonMsg.getItemId(), gsonMsg.getRecipientId(), ctx);
					// A second try with the checked state flipped finds the item whichever of the
					// two states it is in here.
					if(pos < 0)
						pos = lst.deleteItem(multiCmd, sender, !gsonMsg.isChecked(), gsonMsg.getItemId(), gsonMsg.getRecipientId(), ctx);
					if(pos >= 0)
						lst.dismissNotification(ctx, pos);
				}
				ListOfLists.markDirty(ctx);
				ListActivity lactC = ListActivity.current;
				if(lactC != null)
					lactC.markListUpdated(listId, gsonMsg.isAdded() ? sender : null);
				MainActivity actM = MainActivity.activeInstance;
				if(actM != null)
					actM.refreshList();
			}
		}
	}

	/**
	 * Only the text "CIAO", together with a non-empty app id that equals the one stored for the
	 * sender, leads to the UI notice; do-while(false) lets each failed check leave with break.
	 */
	public void handleDisconnect(String sender, String msgText, String appId)
	{
		do
		{
			if(!msgText.equals("CIAO"))
				break;
			if(appId == null || appId.isEmpty())
				break;
			SharedPreferences connPrefs = ctx.getSharedPreferences(sender, Context.MODE_PRIVATE);
			String prevAppId = connPrefs.getString("appId", "");
			if(!prevAppId.equals(appId))
				break;
			BrainUtils.notifyMainActivities(ctx, sender);
		} while(false);
	}

	/**
	 * Updates an item, retrying with the opposite checked state when the first updateItem call
	 * reports no match; unlike add and delete, it refreshes only the list screen.
	 */
	public void handleModifyItem(CommObj.MultiCmd multiCmd, String sender, String msgText)
	{
		Gson gson = new Gson();
		CommObj.ModifyItem gsonMsg = gson.fromJson(msgText, CommObj.ModifyItem.class);
		if(gsonMsg != null)
		{
			int listId = gsonMsg.getListId();
			if(listId >= 0)
			{
				ListOfLists la = ListOfLists.getInstance(ctx);
				if(la == null)
					return;
				String admin = null;
				if(gsonMsg.isAdded())
					admin = sender;
				ListOfItems lst = la.findByIdAdmin(listId, admin);
				if(lst != null)
				{
					if(!lst.updateItem(multiCmd, sender, gsonMsg.isChecked(), gsonMsg.getItemId(), gsonMsg.getRecipientId(), ctx, gsonMsg.getWarehouse(), gsonMsg.getColorIndex(), gsonMsg.getAmountText(), gsonMsg.getUnitText(), gsonMsg.getTime(), gsonMsg.getWeightText()))
						lst.updateItem(multiCmd, sender, !gsonMsg.isChecked(), gsonMsg.getItemId(), gsonMsg.getRecipientId(), ctx, gsonMsg.getWarehouse(), gsonMsg.getColorIndex(), gsonMsg.getAmountText(), gsonMsg.getUnitText(), gsonMsg.getTime(), gsonMsg.getWeightText());
				}
				ListOfLists.markDirty(ctx);
				ListActivity lactC = ListActivity.current;
				if(lactC != null)
					lactC.markListUpdated(listId, gsonMsg.isAdded() ? sender : null);
			}
		}
	}

	public void processMessage(String sender, byte[] data, boolean fResend, String appId)
	{
		long time = System.currentTimeMillis();
		// Messages of two bytes or fewer carry no payload and are ignored. The signed byte means
		// codes 128 and above become negative and match no handler. Example: bytes 4, 0, then a
		// payload give code 4 with part 0, which is decrypted and handled as an add.
		if(data.length > 2)
		{
			// byte 0: command code, byte 1: part; codes 0, 10 and 13 arrive unencrypted
			int code = data[0];
			int part = data[1];
			boolean fEncrypted = !(code == 0 || code == 10 || code == 13);
			byte[] msgData = new byte[data.length - 2];
			System.arraycopy(data, 2, msgData, 0, data.length - 2);
			// Key data skips decryption and inflation entirely, since no AES key exists before it
			// is processed.
			if(code == 10)
			{
				handlePublicKeyPart(sender, part, msgData);
				return;
			}
			if(fEncrypted)
				msgData = decryptWithAesKey(sender, msgData);
			// Null here means decryption found no usable key or failed, and the message is
			// dropped.
			if(msgData == null)
				return;
			ByteArrayInputStream bs = new ByteArrayInputStream(msgData);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The payload is zlib-compressed; it is inflated one byte at a time until end of
			// stream.
			try(InflaterInputStream gs = new InflaterInputStream(bs))
			{
				while(true)
				{
					int v = gs.read();
					if(v == -1)
						break;
					os.write(v);
				}
			} catch(IOException e)
			{
				return;	// corrupt or truncated data
			}
			// On a resend of any non-handshake command, an app id is recorded only for a contact
			// that already has a phone number and no stored app id; an existing app id is never
			// replaced.
			if(fResend && (code != 13) && (appId != null) && !appId.isEmpty())
			{
				SharedPreferences connPrefs = ctx.getSharedPreferences(sender, Context.MODE_PRIVATE);
				String _appId = connPrefs.getString("appId", "");
				if(_appId.isEmpty())
				{
					String _telno = connPrefs.getString("telno", "");
					if(!_telno.isEmpty())
						connPrefs.edit().putString("appId", appId).apply();
				}
			}
			// Decoded with the platform default charset, which is UTF-8 on Android.
			String msgText = new String(os.toByteArray());
			// An empty text skips dispatch. Code 0 has no case, and neither does any unknown code,
			// so those messages are dropped after inflation.
			if(msgText.length() > 0)
			{
				switch(code)
				{
					case 1:
						handleSaveList(sender, msgText);
						break;
					case 2:
						handleDeleteList(sender, msgText);
						break;
					case 3:
						handleRemoveParticipant(sender, msgText);
						break;
					case 4:
						handleAddItem(null, sender, msgText);
						break;
					case 5:
						handleMoveItems(sender, msgText);
						break;
					case 6:
						handleDelItem(null, sender, msgText);
						break;
					case 7:
						handleModifyItem(null, sender, msgText);
						break;
					case 8:
						handleRenameList(sender, msgText);
						break;
					case 9:
						handleIgnored(sender, msgText);
						break;
					case 11:
						handleAck(sender, msgText, fResend);
						break;
					case 12:
						handleMultiCmd(sender, msgText);
						break;
					case 13:
						handleGcmInit(sender, part, msgText, appId);
						break;
					case 14:
						handleDisconnect(sender, msgText, appId);
						break;
					case 15:
						handleColorLabels(sender, msgText);
						break;
					case 16:
						handleSort(sender, msgText);
						break;
					case 17:
						handleColorSorting(sender, msgText);
						break;
					case 18:
						handleColorMapping(sender, msgText);
						break;
					case 19:
						handleSetListSettings(sender, msgText);
						break;
					case 20:
						handleGetListSettings(sender, msgText);
						break;
				}
			}
		}
	}
}
