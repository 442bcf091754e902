/*
 * Stand-in for the native YK text compression library that the gateway installs; not part of the
 * product. The codec itself is written in Java (net.rim.compress), so this library is empty: it
 * only lets SlipStreamTranscoder's System.loadLibrary("yk") succeed.
 */
