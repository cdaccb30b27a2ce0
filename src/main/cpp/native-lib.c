/*
 * native-lib: MainActivity.changeVoice gives a WAV one of the eight voices with libsox, and
 * Mp3Encoder encodes a WAV or PCM file to MP3 with LAME.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <lame/lame.h>
#include <sox.h>

/* The effect of each voice type, as a sox effect name and its arguments; 0 keeps the original. */
static const char *const VOICE_EFFECTS[] = {
    "",                               /* 0 original */
    "pitch 700",                      /* 1 young girl: higher */
    "pitch -500",                     /* 2 uncle: lower */
    "tremolo 20 80",                  /* 3 thriller */
    "speed 1.4",                      /* 4 funny: faster and higher */
    "echo 0.8 0.88 300 0.5",          /* 5 ethereal */
    "flanger 0 2 0 71 10",            /* 6 robot: metallic */
    "chorus 0.7 0.9 55 0.4 0.25 2 -t" /* 7 chorus */
};

static void add_effect(sox_effects_chain_t *chain, sox_signalinfo_t *signal, const sox_signalinfo_t *out,
                       const char *name, int argc, char **argv)
{
    sox_effect_t *effect = sox_create_effect(sox_find_effect(name));
    sox_effect_options(effect, argc, argv);
    sox_add_effect(chain, effect, signal, out);
    free(effect);
}

JNIEXPORT void JNICALL
Java_com_lanralix_android_voicechanger_main_MainActivity_changeVoice(JNIEnv *env, jobject thiz,
                                                                    jstring original_path, jint voice_type,
                                                                    jstring save_path)
{
    static int initialised;
    const char *in_path = (*env)->GetStringUTFChars(env, original_path, NULL);
    const char *out_path = (*env)->GetStringUTFChars(env, save_path, NULL);
    if (!initialised) {
        initialised = sox_init() == SOX_SUCCESS;
    }
    sox_format_t *in = sox_open_read(in_path, NULL, NULL, NULL);
    if (in != NULL) {
        /* The output is what Mp3Encoder is told: 44100 Hz, mono, 16-bit PCM. */
        sox_signalinfo_t out_signal = in->signal;
        out_signal.rate = 44100;
        out_signal.channels = 1;
        out_signal.precision = 16;
        out_signal.length = 0;
        sox_encodinginfo_t out_encoding = {.encoding = SOX_ENCODING_SIGN2, .bits_per_sample = 16};
        sox_format_t *out = sox_open_write(out_path, &out_signal, &out_encoding, "wav", NULL, NULL);
        if (out != NULL) {
            sox_effects_chain_t *chain = sox_create_effects_chain(&in->encoding, &out->encoding);
            sox_signalinfo_t signal = in->signal;
            char *argv[8];
            argv[0] = (char *)in;
            add_effect(chain, &signal, &in->signal, "input", 1, argv);

            if (voice_type > 0 && voice_type < (jint)(sizeof(VOICE_EFFECTS) / sizeof(VOICE_EFFECTS[0]))) {
                char words[64];
                int argc = 0;
                strcpy(words, VOICE_EFFECTS[voice_type]);
                for (char *word = strtok(words, " "); word != NULL && argc < 8; word = strtok(NULL, " ")) {
                    argv[argc++] = word;
                }
                add_effect(chain, &signal, &out->signal, argv[0], argc - 1, argv + 1);
            }
            if (signal.rate != out->signal.rate) {
                add_effect(chain, &signal, &out->signal, "rate", 0, NULL);
            }
            if (signal.channels != out->signal.channels) {
                add_effect(chain, &signal, &out->signal, "channels", 0, NULL);
            }
            argv[0] = (char *)out;
            add_effect(chain, &signal, &out->signal, "output", 1, argv);
            sox_flow_effects(chain, NULL, NULL);
            sox_delete_effects_chain(chain);
            sox_close(out);
        }
        sox_close(in);
    }
    (*env)->ReleaseStringUTFChars(env, original_path, in_path);
    (*env)->ReleaseStringUTFChars(env, save_path, out_path);
}

static FILE *pcm_file;
static FILE *mp3_file;
static lame_t lame;

/* Moves past the RIFF header and the chunks before "data"; returns 0 when the data chunk is found. */
static int skip_wav_header(FILE *file)
{
    unsigned char header[12], chunk[8];
    if (fread(header, 1, 12, file) != 12 || memcmp(header, "RIFF", 4) != 0 || memcmp(header + 8, "WAVE", 4) != 0) {
        return -1;
    }
    while (fread(chunk, 1, 8, file) == 8) {
        long size = chunk[4] | chunk[5] << 8 | chunk[6] << 16 | (long)chunk[7] << 24;
        if (memcmp(chunk, "data", 4) == 0) {
            return 0;
        }
        fseek(file, size + (size & 1), SEEK_CUR);
    }
    return -1;
}

JNIEXPORT void JNICALL
Java_com_lanralix_android_voicechanger_utils_Mp3Encoder_destroy(JNIEnv *env, jobject thiz)
{
    if (pcm_file != NULL) {
        fclose(pcm_file);
        pcm_file = NULL;
    }
    if (mp3_file != NULL) {
        fclose(mp3_file);
        mp3_file = NULL;
    }
    if (lame != NULL) {
        lame_close(lame);
        lame = NULL;
    }
}

JNIEXPORT jint JNICALL
Java_com_lanralix_android_voicechanger_utils_Mp3Encoder_init(JNIEnv *env, jobject thiz, jstring pcm_path,
                                                             jint audio_channels, jint sample_rate,
                                                             jstring mp3_path, jboolean is_wav)
{
    Java_com_lanralix_android_voicechanger_utils_Mp3Encoder_destroy(env, thiz);
    const char *pcm = (*env)->GetStringUTFChars(env, pcm_path, NULL);
    const char *mp3 = (*env)->GetStringUTFChars(env, mp3_path, NULL);
    pcm_file = fopen(pcm, "rb");
    mp3_file = fopen(mp3, "wb");
    (*env)->ReleaseStringUTFChars(env, pcm_path, pcm);
    (*env)->ReleaseStringUTFChars(env, mp3_path, mp3);
    if (pcm_file == NULL || mp3_file == NULL || (is_wav && skip_wav_header(pcm_file) != 0)) {
        Java_com_lanralix_android_voicechanger_utils_Mp3Encoder_destroy(env, thiz);
        return -1;
    }
    /* audioChannels is the AudioFormat channel mask: 16 (CHANNEL_IN_MONO) is one channel. */
    int channels = audio_channels == 16 ? 1 : 2;
    lame = lame_init();
    lame_set_in_samplerate(lame, sample_rate);
    lame_set_out_samplerate(lame, sample_rate);
    lame_set_num_channels(lame, channels);
    lame_set_mode(lame, channels == 1 ? MONO : JOINT_STEREO);
    lame_set_brate(lame, 128);
    if (lame_init_params(lame) < 0) {
        Java_com_lanralix_android_voicechanger_utils_Mp3Encoder_destroy(env, thiz);
        return -1;
    }
    return 0;
}

JNIEXPORT void JNICALL
Java_com_lanralix_android_voicechanger_utils_Mp3Encoder_encode(JNIEnv *env, jobject thiz, jboolean is_single)
{
    enum { SAMPLES = 8192, MP3_SIZE = SAMPLES * 5 / 4 + 7200 };
    short samples[SAMPLES];
    unsigned char mp3[MP3_SIZE];
    size_t count;
    int bytes;
    if (lame == NULL) {
        return;
    }
    while ((count = fread(samples, sizeof(short), SAMPLES, pcm_file)) > 0) {
        bytes = is_single ? lame_encode_buffer(lame, samples, NULL, (int)count, mp3, MP3_SIZE)
                          : lame_encode_buffer_interleaved(lame, samples, (int)count / 2, mp3, MP3_SIZE);
        if (bytes > 0) {
            fwrite(mp3, 1, bytes, mp3_file);
        }
    }
    bytes = lame_encode_flush(lame, mp3, MP3_SIZE);
    if (bytes > 0) {
        fwrite(mp3, 1, bytes, mp3_file);
    }
    fflush(mp3_file);
}
