/*
 * Turns each list-sharing command into framed binary packets for one contact, identified by its
 * numbers string, and hands them to the outgoing queue. The public send methods serialize a
 * CommObj payload with Gson, then sendCompressed deflates it and usually AES-encrypts it with the
 * contact's stored "aeskey". sendPacket prefixes the two command codes, picks the header bytes,
 * sequence, packet size and flags for the command, and splitPackets cuts the result into numbered
 * chunks. Per-contact state in the connection preferences holds the sending cid, the sequence
 * counter and the Diffie-Hellman key pair whose public key feeds the key hash and key data.
 */
package com.torlalor.brain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CommandSender {

	Context context;

	CommandSender(Context context) {

		this.context = context;
	}

	/**
	 * Static, so it is shared by every instance; only markUpdated sets it.
	 */
	public static long lastSyncTime = 0;

	/**
	 * Each packet gets an 8-byte header followed by up to maxBinSms - 8 data bytes, copied in
	 * order. For example, 300 bytes with maxBinSms 133 give 3 packets carrying 125, 125 and 50
	 * data bytes, so the packets are 133, 133 and 58 bytes long.
	 */
	private byte[][] splitPackets(int iFirst, int iSecond, int seq, int cidSND, byte[] data, int maxBinSms) {

		int maxData = maxBinSms - 8;
		// e.g.: (maxBinSms = 133) => (maxData = 125)
		int remaining = data.length;
		// Ceiling division: (300 + 124) / 125 = 3.
		int num = (remaining + maxData - 1) / maxData; // number of packets
		seq = seq % CommObj.MAX_SEQ; // Take 16 bits for the packet number
		byte[][] packets = new byte[num][];
		int offset = 0;
		for (int i = 0; i < num; i++) {
			int rem = remaining;
			if (rem > maxData)
				rem = maxData;
			remaining -= rem;
			packets[i] = new byte[rem + 8];

			packets[i][0] = (byte) iFirst;
			packets[i][1] = (byte) iSecond;
			// Bytes 2 and 3 hold seq big-endian, so seq 1000 is stored as 3 and 232.
			packets[i][2] = (byte) (seq / 256); // High part of seq
			packets[i][3] = (byte) seq; // Low part of seq
			// cidSND from getSendCid is below 65536, so it fits these two bytes.
			packets[i][4] = (byte) (cidSND / 256); // High part
			packets[i][5] = (byte) cidSND; // Low part
			packets[i][6] = (byte) i; // Index of this packet
			// In the 300-byte example, all three packets carry 2 here, while byte 6 counts 0, 1,
			// 2.
			packets[i][7] = (byte) (num - 1); // Index of last packet
			System.arraycopy(data, offset, packets[i], 8, rem);
			offset += rem;
		}
		return packets;
	}

	/**
	 * Encrypts one payload with the contact's shared key. It returns null when no key is stored,
	 * when the key is unusable, or when any cipher step throws. sendCompressed then sends nothing.
	 */
	private byte[] encryptWithAes(String numbers, byte[] packet) {

		// Now get shared key
		SharedPreferences prefs = BrainUtils.getConnectionPrefs(context, numbers);

		String sAesKey = prefs.getString("aeskey", null);
		if (sAesKey == null)
			return null; // This is to prevent to send data if keys are not exchanged

		byte raw[] = Base64.decode(sAesKey, Base64.NO_WRAP);
		// The decoded key must be exactly 16 bytes, which makes it an AES-128 key.
		if (raw == null || raw.length != 16)
			return null;

		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		byte[] iv = new byte[16];
		byte[] encrypted = null;
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
			encrypted = cipher.doFinal(packet);
		}
		catch (NoSuchAlgorithmException e) {
		}
		catch (NoSuchPaddingException e) {
		}
		catch (InvalidKeyException e) {
		}
		catch (InvalidAlgorithmParameterException e) {
		}
		catch (IllegalBlockSizeException e) {
		}
		catch (BadPaddingException e) {
		}
		return encrypted;
	}

	/**
	 * The cid is created lazily and then kept. A missing entry reads as -1, and any negative
	 * stored value also triggers a new one. For example, a clock value of 1,000,000 ms gives
	 * 1,000,000 % 65536 = 16,960.
	 */
	public static int getSendCid(Context context, String numbers) { // Retrieve cidSND if previous exists, else generate it

		SharedPreferences prefs = BrainUtils.getConnectionPrefs(context, numbers);

		int cidSND = prefs.getInt("cidSND", -1);
		if (cidSND < 0) // Generate now:
		{
			long lastTimeCid = System.currentTimeMillis();
			cidSND = (int) (lastTimeCid % 65536);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("cidSND", cidSND);
			// The generation time is stored together with the cid, so getSendCidTime later returns
			// this same moment.
			edit.putLong("cidSNDtime", lastTimeCid);
			edit.commit();
		}
		return cidSND;
	}

	/**
	 * Creates only the timestamp when none is stored; it never creates a cid.
	 */
	public static long getSendCidTime(Context context, String numbers) { // Retrieve cidSNDtime if previous exists, else generate it

		SharedPreferences prefs = BrainUtils.getConnectionPrefs(context, numbers);

		long cidSNDtime = prefs.getLong("cidSNDtime", 0);
		if (cidSNDtime == 0) // Generate now:
		{
			cidSNDtime = System.currentTimeMillis();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong("cidSNDtime", cidSNDtime);
			edit.commit();
		}
		return cidSNDtime;
	}

	/**
	 * Returns the stored key hash, or creates a Diffie-Hellman key pair on first use with the
	 * fixed p and g below and stores it. If generation throws, nothing is written and the stored
	 * value, null or empty, is returned.
	 */
	@SuppressLint("TrulyRandom")
	public static String getOrCreateKeyHash(Context context, String numbers) // Retrieve or generate public and private key
	{

		SharedPreferences prefs = BrainUtils.getConnectionPrefs(context, numbers);

		String keyHashSND = prefs.getString("keyHashSND", null);
		if (keyHashSND == null || keyHashSND.length() == 0) {
//Key generation code below
			final BigInteger p = new BigInteger(
					"5316915122802406630108352394124047047998505000076690067968505252306460696195903846762277879962141088642104434309950995283107574544915795527732630067039577834043115549537633484883791753314656947929050979061055627631317563623172945208934425813661729242784505949477966039338553937674467246231529310512227266653084035575747134690500955995535303705748135351337086102513075472365890157827387231123537278488242921816511414075421186112377409814971272476011201057947730934342046040546937916862682256487126643035287110589482950034147949522527343108969883485571092371457634673880751570818497270957726527892360430930623579035153244277549050941008893195034323701077821764445079262887800719501818504138681317008365455825450985080204997725185923133395833978376215746488801081577864699428499145412534464320071757581499798185979218011106278900865842242207994350606693664683331984591912496958426040326932387002592850559290011008783748413672487");
			final BigInteger g = new BigInteger(
					"3651856220454499639420343700564915226036626876869711707574058681787688842956910300195788829994116103612177781625956762108887705857203658296975690954933771361953360853254347729056578152149636695104013629168669104377285605214946428861252114461185917767863125702644844326912085142480196920795884089537839367626070399342989310435753105473856290319779801847238157781179250432829641117519487271817285338462906751618086682573333444805795212848661408753823931299561204962615641490113297393417592971048755956995350454454836161372049940860961163972115256434052005887032651983154444764771296740755518659434094558252054536473637498557329798459337232893820978404330619438281095902048323578779982718595143573133167908076269497451946925734017296492426328188346895994507918531218596880904472808287948931937870629068190152815564815805991328704104827429825197742711566158316101072816400655215347472670440896278457030867133953986283107928223343");
			try {
				SecurityInit.apply();

				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
				DHParameterSpec param = new DHParameterSpec(p, g);
				keyGen.initialize(param, new SecureRandom());
				KeyPair pair = keyGen.generateKeyPair();
				DHPrivateKey priv = (DHPrivateKey) pair.getPrivate();
				DHPublicKey pub = (DHPublicKey) pair.getPublic();
// Generated here

				BigInteger privateKey = priv.getX();
				BigInteger publicKey = pub.getY();

				// Fifteen bytes encode to 20 Base64 characters with no padding.
				keyHashSND = Base64.encodeToString(publicKey.toByteArray(), 0, 15, Base64.NO_WRAP);
// keyHashSND is the first 15 bytes of the public key, used as identifier
				SharedPreferences.Editor edit = prefs.edit();
				// Both keys are stored as decimal strings; getPublicKeyBytes parses the public one
				// back into the same byte array.
				edit.putString("keyPrivateSND", privateKey.toString());
				edit.putString("keyPublicSND", publicKey.toString());
				edit.putString("keyHashSND", keyHashSND);
				edit.commit();

			}
			catch (NoSuchAlgorithmException e) {
			}
			catch (InvalidAlgorithmParameterException e) {
			}
		}
		return keyHashSND;
	}

	/**
	 * Returns null until getOrCreateKeyHash has stored a key pair for this contact.
	 */
	public static byte[] getPublicKeyBytes(Context context, String numbers) {

		SharedPreferences prefs = BrainUtils.getConnectionPrefs(context, numbers);

		String sPublicKey = prefs.getString("keyPublicSND", null);
		if (sPublicKey != null) {
			final BigInteger publicKey = new BigInteger(sPublicKey);
			return publicKey.toByteArray();
		}
		return null;
	}

	public static String getRcvKeyHash(Context context, String numbers) {

		SharedPreferences prefs = BrainUtils.getConnectionPrefs(context, numbers);

		return prefs.getString("keyHashRCV", null);
	}

	/**
	 * Records the sync time in the static field, then refreshes open screens and the icon alarm.
	 */
	public static void markUpdated(Context context) {

		lastSyncTime = System.currentTimeMillis();
		BrainUtils.refreshActivities(context);
		AlarmUpdateIcon.update(context);
	}

	/**
	 * Stores every packet first and collects the id returned for each. The outgoing store is saved
	 * once after all the adds and before the ids are queued. The contact is notified whatever
	 * queueSms returns.
	 */
	private boolean saveAndSend(String numbers, byte[][] packets, int seq, int flags) {

		CommObj.SaveOutSMS saver = CommObj.SaveOutSMS.getInstance(context);

		int lenp = packets.length;
		int[] idTable = new int[lenp]; // Get packets ids
		for (int i = 0; i < lenp; i++) // Loop on packets
		{
			idTable[i] = saver.add(numbers, packets[i], seq, i);
		}
		saver.save(context);

		boolean send = SendService.queueSms(context, numbers, idTable, flags); // Add to the queue the packet ids to be sent and request to send them
		BrainUtils.notifyContactChanged(context, numbers);
		return send;
	}

	/**
	 * Builds the framed payload for one command and chooses its transport settings. Ping, Hello
	 * and the (0,0) and (0,1) codes use sequence 0 and fixed header bytes. An ACK bypasses the
	 * queue. Every other command takes the next per-contact sequence number. Returns false for
	 * null data or a multi-packet ACK, and otherwise returns the result of saveAndSend.
	 */
	private boolean sendPacket(String numbers, int iFirst, int iSecond, byte[] data, boolean highPriority) {

		// 1 ListOfItems
		// 2 DeleteList
		// 3 RemoveParticipant
		// 4 AddItem
		// 5 MoveItems
		// 6 DelItem
		// 7 ModifyItem
		// 8 RenameList
		// 10 Key data
		// 11 ACK
		// 12 Text message
		// 13 Hello / GcmInit
		// 14 Ping
		// 15 ColorLabels
		// 16 Sort
		// 17 ColorSorting
		// 18 ColorMapping
		// 19 SetListSettings
		// 20 GetListSettings

		if (data == null)
			return false;

		int len = data.length;
		// b keeps the original command codes, because it is filled before the branches below
		// reassign iFirst and iSecond for the header.
		byte[] b = new byte[len + 2];
		int maxBinSms = 133;
		b[0] = (byte) iFirst;
		b[1] = (byte) iSecond;

		System.arraycopy(data, 0, b, 2, len);

		// Default flags for ordinary commands; the special branches replace this value.
		int flags = 1024;
		int seq;
		byte[][] packets = null;

		// Fetched, or created, before branching so every path, the ACK included, carries the cid
		// in its header.
		int cidSND = CommandSender.getSendCid(context, numbers);

		if (iFirst == 0 && iSecond == 0)
		{
			seq = 0;
			maxBinSms = 133;
			iFirst = 249;
			iSecond = 55;
			flags = 0;
		}
		else if (iFirst == 0 && iSecond == 1)
		{
			seq = 0;
			maxBinSms = 133;
			iFirst = 250;
			iSecond = 56;
			flags = 0;
		}
		else if (iFirst == 14) // Ping
		{
			seq = 0;
			maxBinSms = 133;
			iFirst = 173;
			iSecond = 222;
			flags = 88;
		}
		else if (iFirst == 13) // Hello / GcmInit
		{
			seq = 0;
			// Hello and GcmInit allow 1992 data bytes per packet instead of 125.
			maxBinSms = 2000;
			iFirst = 188;
			iSecond = 71;
			flags = 24;
		}
		else if (iFirst == 11) // ACK is sent directly
		{
			// The 2000-byte limit normally keeps an ACK in a single packet. The isInfo value
			// passed in as iSecond reaches SendService.sendAck.
			packets = this.splitPackets(115, 193, 0, cidSND, b, 2000);
			if (packets.length == 1) {
				return SendService.sendAck(context, numbers, packets[0], cidSND, iSecond);
			}
			return false;
		}
		else
		{
			iFirst = 237;
			SharedPreferences prefs = BrainUtils.getConnectionPrefs(context, numbers);

			// The counter is read and then stored incremented, so consecutive commands get 0, 1, 2
			// and so on. apply writes the new value asynchronously.
			seq = prefs.getInt("seq", 0); // Get
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("seq", seq + 1); // Save incremented
			edit.apply();
			iSecond = 165;
		}

		if (highPriority) {
			// For example, 1024 | 512 = 1536, and Hello's 24 | 512 = 536.
			flags |= 512;
		}

		// The arguments arrive in swapped order, so header byte 0 holds iSecond and byte 1 holds
		// iFirst; ordinary commands get 165 and then 237.
		packets = this.splitPackets(iSecond, iFirst, seq, cidSND, b, maxBinSms);
		return this.saveAndSend(numbers, packets, seq, flags);
	}

	private boolean sendCompressed(String numbers, int iFirst, int iSecond, String sJson, boolean forceEncrypt, boolean highPriority) {

		// getBytes uses the platform default charset.
		byte[] bytesJson = sJson.getBytes();
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DeflaterOutputStream zipStream = new DeflaterOutputStream(bytesOut);
		try {
			zipStream.write(bytesJson);
			// Closing the deflater flushes its last block; without it toByteArray would return
			// incomplete data.
			zipStream.close();
		}
		catch (IOException e1) {
		}

		byte[] bytesCompressed = bytesOut.toByteArray();

		// Only Hello and GcmInit pass false, so they go out even when no aeskey is stored yet.
		if (forceEncrypt) {
			bytesCompressed = encryptWithAes(numbers, bytesCompressed);
			if (bytesCompressed == null)
				return false;
		}

		return this.sendPacket(numbers, iFirst, iSecond, bytesCompressed, highPriority);
	}

	// Public Send commands:

	public void sendColorLabels(String numbers, CommObj.ColorLabels oPack) {

		Gson gson = new Gson();
		String s = gson.toJson(oPack);
		// The boolean from sendCompressed is not passed back here, unlike in sendPing.
		this.sendCompressed(numbers, 15, 0, s, true, false);
	}

	public void sendColorMapping(String numbers, CommObj.ColorMapping oPack) {

		Gson gson = new Gson();
		String s = gson.toJson(oPack);
		this.sendCompressed(numbers, 18, 0, s, true, false);
	}

	public void sendColorSorting(String numbers, CommObj.ColorSorting oPack) {

		Gson gson = new Gson();
		String s = gson.toJson(oPack);
		this.sendCompressed(numbers, 17, 0, s, true, false);
	}

	public void sendSetListSettings(String numbers, CommObj.SetListSettings oPack) {

		Gson gson = new Gson();
		String s = gson.toJson(oPack);
		this.sendCompressed(numbers, 19, 0, s, true, false);
	}

	public void sendSort(String numbers, CommObj.Sort oPack) {

		Gson gson = new Gson();
		String s = gson.toJson(oPack);
		this.sendCompressed(numbers, 16, 0, s, true, false);
	}

	public boolean sendPing(String numbers) {

		// Returns false when no aeskey is stored, because this payload is encrypted too.
		return this.sendCompressed(numbers, 14, 0, "CIAO", true, false);
	}

	public void sendAck(String numbers, int seq, int ackIndex, boolean isInfo) {

		String s;
		String tokenEncoded = BrainUtils.getFcmTokenEncoded(context);
		CommObj.ACK oPack = new CommObj.ACK(seq, ackIndex, tokenEncoded);
		Gson gson = new Gson();
		s = gson.toJson(oPack);
		// isInfo becomes the second command code, which sendPacket forwards to
		// SendService.sendAck.
		this.sendCompressed(numbers, 11, isInfo ? 1 : 0, s, true, false);
	}

	public void sendHello(String numbers) {

		String s = "YO";
		this.sendCompressed(numbers, 13, 2, s, false, true);
	}

	public void sendText(String numbers, String msg) {

		this.sendCompressed(numbers, 12, 0, msg, true, false);
	}

	public void sendDeleteList(String numbers, int idListTarget) {

		CommObj.DeleteList oPack = new CommObj.DeleteList(idListTarget);
		Gson gson = new Gson();
		String s = gson.toJson(oPack);
		this.sendCompressed(numbers, 2, 0, s, true, false);
	}

	public void sendRemoveParticipant(String numbers, int listId) {

		CommObj.RemoveParticipant oPack = new CommObj.RemoveParticipant(listId);
		Gson gson = new Gson();
		String s = gson.toJson(oPack);
		this.sendCompressed(numbers, 3, 0, s, true, false);
	}

	public void sendGetListSettings(String numbers, CommObj.GetListSettings oPack) {

		Gson gson = new Gson();
		String s = gson.toJson(oPack);
		this.sendCompressed(numbers, 20, 0, s, true, false);
	}

	/**
	 * Sends the public key without its first 15 bytes, since getOrCreateKeyHash already sends
	 * those as the key hash. For example, a 257-byte key sends 242 bytes. Does nothing if no key
	 * pair is stored.
	 */
	public void sendKeyData(String numbers, int keyPart) {

		int keyOffset = 15;

		byte[] keyData = CommandSender.getPublicKeyBytes(context, numbers);
		if (keyData == null)
			return;

		byte[] keyData2 = new byte[keyData.length - keyOffset];
		System.arraycopy(keyData, keyOffset, keyData2, 0, keyData.length - keyOffset);
		// The first keyOffset bytes form the key hash and are omitted

		this.sendPacket(numbers, 10, keyPart, keyData2, true);
	}

	public String getPublicKeyBase64(String numbers) {

		String pubKeyWrapped = null;
		byte[] keyData = CommandSender.getPublicKeyBytes(context, numbers);
		if (keyData != null) {
			pubKeyWrapped = Base64.encodeToString(keyData, Base64.NO_WRAP);
		}
		return pubKeyWrapped;
	}

	/**
	 * getOrCreateKeyHash must run before getPublicKeyBase64, because it is what writes the
	 * keyPublicSND value that the second call reads.
	 */
	public void sendGcmInit(String numbers, int part) {

		int cidSND = CommandSender.getSendCid(context, numbers);
		long cidSNDtime = CommandSender.getSendCidTime(context, numbers);
		String keyHashSND = CommandSender.getOrCreateKeyHash(context, numbers);
		String keyHashRCV = CommandSender.getRcvKeyHash(context, numbers);
		String appId = BrainUtils.getAppId(context);
		String pubKeyWrapped = getPublicKeyBase64(numbers);

		String token = BrainUtils.getFcmTokenEncoded(context);

		CommObj.GcmInit initData = new CommObj.GcmInit(cidSND, cidSNDtime, keyHashSND, keyHashRCV, appId, pubKeyWrapped, token);
		Gson gson = new Gson();
		String s = gson.toJson(initData);
		this.sendCompressed(numbers, 13, part, s, false, true);
	}

	public void sendMoveItems(String numbers, CommObj.MoveItems oPack, boolean highPriority) {

		Gson gson = new Gson();
		String s = gson.toJson(oPack);
		this.sendCompressed(numbers, 5, 0, s, true, highPriority);
	}

	public void sendModifyItem(CommObj.MultiCmd mc, String numbers, int idListRemote, boolean isAdded, Item item, int recipientId, boolean checked) {

		CommObj.ModifyItem oPack = new CommObj.ModifyItem(idListRemote, isAdded, item, recipientId, checked);
		Gson gson = new Gson();
		String s = gson.toJson(oPack);
		// When mc is given, the JSON is handed to it under code 7 instead of being compressed and
		// sent now.
		if (mc != null) {
			mc.add(numbers, 7, 0, s); // for multi-command
			return;
		}
		this.sendCompressed(numbers, 7, 0, s, true, false);
	}

	public void sendDelItem(CommObj.MultiCmd mc, String numbers, int idListTarget, boolean isAdded, int idItemTarget, int recipientId, boolean checked) {

		CommObj.DelItem oPack = new CommObj.DelItem(idListTarget, isAdded, idItemTarget, recipientId, checked);
		Gson gson = new Gson();
		String s = gson.toJson(oPack);
		if (mc != null) {
			mc.add(numbers, 6, 0, s); // for multi-command
			return;
		}
		this.sendCompressed(numbers, 6, 0, s, true, false);
	}

	public void sendAddItem(CommObj.MultiCmd mc, String numbers, int idListRemote, Item item, boolean checked, boolean isAdded, boolean highPriority) {

		CommObj.AddItem oPack = new CommObj.AddItem(idListRemote, item, checked, isAdded);
		Gson gson = new Gson();
		String s = gson.toJson(oPack);
		if (mc != null) {
			mc.add(numbers, 4, 0, s); // for multi-command
			return;
		}
		this.sendCompressed(numbers, 4, 0, s, true, highPriority);
	}

	/**
	 * The whole list is sent as one encrypted command. splitPackets spreads it over as many
	 * 133-byte packets as its size needs.
	 */
	public void sendListOfItems(String numbers, ListOfItems initListOfItems) {

		Gson gson = new Gson();
		String s = gson.toJson(initListOfItems);
		this.sendCompressed(numbers, 1, 0, s, true, false);
	}

	public void sendRenameList(String numbers, int idListRemote, boolean isAdded, String newName, long dateChanged) {

		CommObj.RenameList oPack = new CommObj.RenameList(idListRemote, isAdded, newName, dateChanged);
		Gson gson = new Gson();
		String s = gson.toJson(oPack);
		this.sendCompressed(numbers, 8, 0, s, true, false);
	}
}
