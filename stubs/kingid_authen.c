/* Stand-in for the native library kingid_authen that KingIdController.initialized() loads with
 * System.loadLibrary: the real library can't be had here, and no Java code calls into it.
 * The build compiles this empty file into target/native/libkingid_authen.so. */
