/*
 * paroliere-lib: the game's native logic, called by GameScreen through JNI. It loads the five
 * word lists from the app's assets through the AssetManager that GameScreen hands in, makes the
 * boards with a seeded generator of its own (the same seed, size and set give the same board on
 * every machine) and checks the traced words against the lists.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define LANGS 5
#define TIME_CONSTANT 1498728375LL
#define WORD_MISSING 0
#define WORD_EXISTING 1
#define WORD_REPEATED 2

/* Index i holds the language of bit 1 << i in constants.java: ITALIAN_LANG 1, ENGLISH_LANG 2,
 * SPANISH_LANG 4, FRENCH_LANG 8, GERMAN_LANG 16. setCodes are the letter sets of the same
 * languages, as the set spinner gives them. */
static const char *assetNames[LANGS] = {"italian.txt", "english.txt", "spanish.txt", "french.txt", "german.txt"};
static const char setCodes[LANGS] = {'t', 'n', 'p', 'r', 'e'};

typedef struct {
    char *letters;  /* every word, each ended by '\0' */
    size_t size;    /* bytes of letters in use */
    char **words;   /* sorted, no duplicates */
    int count;
    long long freq[26];
    long long total;
} dictionary;

static dictionary dicts[LANGS];
static int loaded = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static long long randSeed = 0, lastFreshSeed = 0;
static unsigned long long randState = 0;
static size_t minLength = 3;
static char **found = NULL;
static int foundCount = 0, foundCapacity = 0;

/* The plain letter of U+00C0..U+00FF, '0' where there is none; U+00DF (sharp s) gives "ss". */
static const char latin1[] = "aaaaaa0ceeeeiiii0nooooo0ouuuuy0s" "aaaaaa0ceeeeiiii0nooooo0ouuuuy0y";

static char *readAsset(JNIEnv *env, jobject mgr, const char *name, size_t *length) {
    jclass mgrClass = (*env)->GetObjectClass(env, mgr);
    jmethodID open = (*env)->GetMethodID(env, mgrClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jstring jname = (*env)->NewStringUTF(env, name);
    jobject in = (*env)->CallObjectMethod(env, mgr, open, jname);
    size_t capacity = 1 << 20, n = 0;
    char *buffer;

    *length = 0;
    if ((*env)->ExceptionCheck(env) || in == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass inClass = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, inClass, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, inClass, "close", "()V");
    jbyteArray chunk = (*env)->NewByteArray(env, 65536);
    buffer = malloc(capacity);
    for (;;) {
        jint r = (*env)->CallIntMethod(env, in, read, chunk);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            break;
        }
        if (r < 0) break;
        while (n + r > capacity) buffer = realloc(buffer, capacity *= 2);
        (*env)->GetByteArrayRegion(env, chunk, 0, r, (jbyte *) buffer + n);
        n += r;
    }
    (*env)->CallVoidMethod(env, in, close);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, chunk);
    (*env)->DeleteLocalRef(env, in);
    (*env)->DeleteLocalRef(env, jname);
    *length = n;
    return buffer;
}

/* Writes the UTF-8 word s (n bytes) to out in lowercase a..z, accents folded; returns its
 * length, or -1 when the word holds any other character. */
static int foldWord(const unsigned char *s, size_t n, char *out) {
    int length = 0;
    for (size_t i = 0; i < n; i++) {
        unsigned char c = s[i];
        if (c >= 'a' && c <= 'z') out[length++] = c;
        else if (c >= 'A' && c <= 'Z') out[length++] = c - 'A' + 'a';
        else if (c == 0xC3 && i + 1 < n && (s[i + 1] & 0xC0) == 0x80) {
            char plain = latin1[s[++i] & 0x3F];
            if (plain == '0') return -1;
            if (plain == 's') out[length++] = 's';
            out[length++] = plain;
        } else return -1;
    }
    return length;
}

static int compareWords(const void *a, const void *b) {
    return strcmp(*(char *const *) a, *(char *const *) b);
}

static void loadDictionary(JNIEnv *env, jobject mgr, dictionary *d, const char *name) {
    size_t length, start = 0, used = 0;
    char *text = readAsset(env, mgr, name, &length);
    int lines = 0, unique = 0;

    memset(d, 0, sizeof(*d));
    if (text == NULL) return;
    for (size_t i = 0; i < length; i++) if (text[i] == '\n') lines++;
    d->letters = malloc(length + 1);
    d->words = malloc((lines + 1) * sizeof(char *));
    for (size_t i = 0; i <= length; i++) {
        if (i < length && text[i] != '\n') continue;
        size_t end = i;
        if (end > start && text[end - 1] == '\r') end--;
        int n = foldWord((unsigned char *) text + start, end - start, d->letters + used);
        if (n > 0) {
            d->letters[used + n] = '\0';
            d->words[d->count++] = d->letters + used;
            used += n + 1;
        }
        start = i + 1;
    }
    free(text);
    d->size = used;
    qsort(d->words, d->count, sizeof(char *), compareWords);
    for (int i = 0; i < d->count; i++) {
        if (unique > 0 && strcmp(d->words[unique - 1], d->words[i]) == 0) continue;
        d->words[unique++] = d->words[i];
        for (const char *c = d->words[i]; *c; c++) d->freq[*c - 'a']++;
        d->total += strlen(d->words[i]);
    }
    d->count = unique;
}

/* splitmix64: the board generator, the same on every machine. */
static unsigned long long nextRandom(void) {
    unsigned long long z = (randState += 0x9E3779B97F4A7C15ULL);
    z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
    z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
    return z ^ (z >> 31);
}

/* A letter of the given language with its frequency in the word list, or any letter a..z with
 * equal chance for the alphabet set (lang -1). */
static char drawLetter(int lang) {
    if (lang < 0 || dicts[lang].total == 0) return 'a' + nextRandom() % 26;
    long long r = nextRandom() % dicts[lang].total;
    int letter = 0;
    while (r >= dicts[lang].freq[letter]) r -= dicts[lang].freq[letter++];
    return 'a' + letter;
}

JNIEXPORT jstring JNICALL Java_com_talvovan_paroliere_GameScreen_initTable(JNIEnv *env, jobject self,
        jint X, jint Y, jint minLen, jchar set, jchar style, jchar marker, jlong seed, jobject mgr) {
    int lang = -1;
    char *board = malloc(X * (Y + 1) + 1), *c = board;
    jstring result;

    (void) self;
    (void) style;
    pthread_mutex_lock(&lock);
    if (!loaded) {
        for (int i = 0; i < LANGS; i++) loadDictionary(env, mgr, &dicts[i], assetNames[i]);
        loaded = 1;
    }
    if (seed == 0) {
        seed = time(NULL);
        if (seed < TIME_CONSTANT) seed = TIME_CONSTANT;
        if (seed <= lastFreshSeed) seed = lastFreshSeed + 1;
        lastFreshSeed = seed;
    }
    randSeed = seed;
    randState = (unsigned long long) seed;
    for (int i = 0; i < LANGS; i++) if (setCodes[i] == (set | 0x20)) lang = i;
    for (int x = 0; x < X; x++) {
        for (int y = 0; y < Y; y++) *c++ = drawLetter(lang);
        *c++ = (char) marker;
    }
    *c = '\0';
    for (int i = 0; i < foundCount; i++) free(found[i]);
    foundCount = 0;
    minLength = minLen;
    pthread_mutex_unlock(&lock);
    result = (*env)->NewStringUTF(env, board);
    free(board);
    return result;
}

JNIEXPORT jint JNICALL Java_com_talvovan_paroliere_GameScreen_checkWord(JNIEnv *env, jobject self, jstring jword, jint lang) {
    const char *word = (*env)->GetStringUTFChars(env, jword, NULL);
    int result = WORD_MISSING;

    (void) self;
    pthread_mutex_lock(&lock);
    if (strlen(word) >= minLength) {
        for (int i = 0; i < foundCount && result == WORD_MISSING; i++)
            if (strcmp(found[i], word) == 0) result = WORD_REPEATED;
        for (int i = 0; i < LANGS && result == WORD_MISSING; i++)
            if ((lang & (1 << i)) && dicts[i].count > 0
                    && bsearch(&word, dicts[i].words, dicts[i].count, sizeof(char *), compareWords) != NULL) {
                result = WORD_EXISTING;
                if (foundCount == foundCapacity)
                    found = realloc(found, (foundCapacity = foundCapacity * 2 + 16) * sizeof(char *));
                found[foundCount++] = strdup(word);
            }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jword, word);
    return result;
}

JNIEXPORT jint JNICALL Java_com_talvovan_paroliere_GameScreen_getNumWords(JNIEnv *env, jobject self, jint langCode) {
    int count = 0;
    (void) env;
    (void) self;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < LANGS; i++) if (langCode == 1 << i) count = dicts[i].count;
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT jint JNICALL Java_com_talvovan_paroliere_GameScreen_getLetterCount(JNIEnv *env, jobject self) {
    size_t size = 0;
    (void) env;
    (void) self;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < LANGS; i++) size += dicts[i].size;
    pthread_mutex_unlock(&lock);
    return (jint) size;
}

JNIEXPORT jint JNICALL Java_com_talvovan_paroliere_GameScreen_getLetterSize(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    return sizeof(char);
}

JNIEXPORT jlong JNICALL Java_com_talvovan_paroliere_GameScreen_getRandSeed(JNIEnv *env, jobject self) {
    jlong seed;
    (void) env;
    (void) self;
    pthread_mutex_lock(&lock);
    seed = randSeed;
    pthread_mutex_unlock(&lock);
    return seed;
}
