package com.torlalor.brain;

// called before the Diffie-Hellman key generation (CommandSender.getOrCreateKeyHash) and key agreement
// (IncomingCommandHandler.deriveAesKey). On this platform (the JVM under Robolectric) the providers
// (SunJCE, also with Conscrypt in front) offer "DH" KeyPairGenerator, KeyFactory and KeyAgreement for the
// app's 3072-bit group, and SecureRandom is sound, so nothing has to be set up.
class SecurityInit {

    static void apply() {
    }
}
