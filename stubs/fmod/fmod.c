/*
 * Plain stand-in for the FMOD libraries (libfmod.so and libfmodL.so), which are not served.
 * MainActivity loads them by name; nothing calls into them.
 */
int fmod_stand_in;
