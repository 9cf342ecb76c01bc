/*
 * Stand-in for the native engine TallelioRemoteDesktop (which finds PCs, connects to them, shows
 * their screen and sends them input) and for the PCs' server program; neither can be had here.
 *
 * The PCs that it reaches are listed in the text file that the environment variable
 * REMOTE_DESKTOP_PCS names (none when it is unset), one a line: "address name [password]",
 * read at ClientStart. The local-network search finds the listed PCs whose address ends in
 * ".local"; AddServer finds a listed PC by its address; found PCs stay known to the engine while
 * the process lives. A session prints what the PC receives
 * through Java's System.out. There is no picture to show.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PCS 64
#define FIELD 128

typedef struct {
	char address[FIELD];
	char name[FIELD];
	char password[FIELD];
} Pc;

typedef struct {
	char address[FIELD];
	char password[FIELD];
} SavedPassword;

static Pc pcs[MAX_PCS];
static int pcCount;
static char found[MAX_PCS][FIELD];
static int foundCount;
static SavedPassword saved[MAX_PCS];
static int savedCount;
/* Once passwords were read or saved, the configuration stays, so that clearing the last one is kept. */
static int configured;
static int googleStatus = 4;
static jobject listActivity;
static jobject player;
static int sessionPc = -1;

static void copyField(char *dst, const char *src, size_t len)
{
	if (len >= FIELD)
		len = FIELD - 1;
	memcpy(dst, src, len);
	dst[len] = '\0';
}

static void readString(JNIEnv *env, jstring s, char *dst)
{
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	copyField(dst, chars, strlen(chars));
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static void readAddress(JNIEnv *env, jbyteArray id, char *dst)
{
	jsize len = (*env)->GetArrayLength(env, id);
	jbyte *bytes = (*env)->GetByteArrayElements(env, id, NULL);
	copyField(dst, (const char *)bytes, (size_t)len);
	(*env)->ReleaseByteArrayElements(env, id, bytes, JNI_ABORT);
}

static jbyteArray toBytes(JNIEnv *env, const char *text)
{
	jsize len = (jsize)strlen(text);
	jbyteArray array = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *)text);
	return array;
}

static void setRef(JNIEnv *env, jobject *ref, jobject value)
{
	if (*ref != NULL)
		(*env)->DeleteGlobalRef(env, *ref);
	*ref = value == NULL ? NULL : (*env)->NewGlobalRef(env, value);
}

static void callVoid(JNIEnv *env, jobject target, const char *method, const char *signature, ...)
{
	va_list args;
	jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), method, signature);
	if (id == NULL)
		return;
	va_start(args, signature);
	(*env)->CallVoidMethodV(env, target, id, args);
	va_end(args);
}

static void println(JNIEnv *env, const char *text)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outId = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outId);
	callVoid(env, out, "println", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, text));
}

static int findPc(const char *address)
{
	for (int i = 0; i < pcCount; i++)
		if (strcmp(pcs[i].address, address) == 0)
			return i;
	return -1;
}

static int isFound(const char *address)
{
	for (int i = 0; i < foundCount; i++)
		if (strcmp(found[i], address) == 0)
			return 1;
	return 0;
}

static void markFound(const char *address)
{
	if (!isFound(address) && foundCount < MAX_PCS)
		strcpy(found[foundCount++], address);
}

static SavedPassword *findSaved(const char *address)
{
	for (int i = 0; i < savedCount; i++)
		if (strcmp(saved[i].address, address) == 0)
			return &saved[i];
	return NULL;
}

static void savePassword(const char *address, const char *password, size_t len)
{
	SavedPassword *entry = findSaved(address);
	if (entry == NULL) {
		if (savedCount == MAX_PCS)
			return;
		entry = &saved[savedCount++];
		strcpy(entry->address, address);
	}
	copyField(entry->password, password, len);
	configured = 1;
}

static void loadPcs(void)
{
	const char *path = getenv("REMOTE_DESKTOP_PCS");
	char line[3 * FIELD + 8];
	FILE *file;

	pcCount = 0;
	if (path == NULL || (file = fopen(path, "r")) == NULL)
		return;
	while (pcCount < MAX_PCS && fgets(line, sizeof line, file) != NULL) {
		Pc *pc = &pcs[pcCount];
		pc->password[0] = '\0';
		if (line[0] != '#' && sscanf(line, "%127s %127s %127s", pc->address, pc->name, pc->password) >= 2)
			pcCount++;
	}
	fclose(file);
}

/* The client configuration is the saved passwords, "address\tpassword\n" a line. */
static void loadConfig(const char *config, size_t len)
{
	const char *end = config + len;
	savedCount = 0;
	configured = 1;
	while (config < end) {
		const char *tab = memchr(config, '\t', (size_t)(end - config));
		const char *nl = memchr(config, '\n', (size_t)(end - config));
		if (tab == NULL || nl == NULL || tab > nl)
			break;
		char address[FIELD];
		copyField(address, config, (size_t)(tab - config));
		savePassword(address, tab + 1, (size_t)(nl - tab - 1));
		config = nl + 1;
	}
}

static int status(const Pc *pc)
{
	if (pc->password[0] == '\0')
		return 0;
	return findSaved(pc->address) != NULL ? 1 : 2;
}

JNIEXPORT jboolean JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_ClientStart(JNIEnv *env, jobject self,
		jobject activity, jstring googleAccount, jstring authToken, jbyteArray localAddress, jint interfaceIndex,
		jbyteArray clientConfig, jint clientConfigSize, jint mode, jboolean proUnlocked, jfloat refreshRate)
{
	setRef(env, &listActivity, activity);
	loadPcs();
	if (clientConfig != NULL) {
		jsize len = (*env)->GetArrayLength(env, clientConfig);
		jbyte *bytes = (*env)->GetByteArrayElements(env, clientConfig, NULL);
		loadConfig((const char *)bytes, (size_t)(clientConfigSize < len ? clientConfigSize : len));
		(*env)->ReleaseByteArrayElements(env, clientConfig, bytes, JNI_ABORT);
	}
	for (int i = 0; i < pcCount; i++) {
		size_t len = strlen(pcs[i].address);
		if (len >= 6 && strcmp(pcs[i].address + len - 6, ".local") == 0)
			markFound(pcs[i].address);
	}
	callVoid(env, listActivity, "JListUpdated", "(I)V", 1);
	return JNI_TRUE;
}

/* The client configuration goes with the client: the app keeps what GetClientConfig gave. */
JNIEXPORT void JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_ClientStop(JNIEnv *env, jobject self)
{
	setRef(env, &listActivity, NULL);
	savedCount = 0;
	configured = 0;
	sessionPc = -1;
}

JNIEXPORT void JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_StopSearch(JNIEnv *env, jobject self)
{
}

JNIEXPORT jboolean JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_GetServerInfos(JNIEnv *env, jobject self)
{
	if (listActivity == NULL)
		return JNI_FALSE;
	for (int i = 0; i < pcCount; i++) {
		if (!isFound(pcs[i].address))
			continue;
		callVoid(env, listActivity, "JAppInfo", "([B[BI[B[B[B)V", toBytes(env, pcs[i].address),
				toBytes(env, pcs[i].name), status(&pcs[i]), NULL, NULL, NULL);
		if ((*env)->ExceptionCheck(env))
			return JNI_FALSE;
	}
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_GetAppInfos(JNIEnv *env, jobject self)
{
	return Java_com_tallelio_remotedesktoplib_NativeLib_GetServerInfos(env, self);
}

JNIEXPORT void JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_AddServer(JNIEnv *env, jobject self, jstring ip)
{
	char address[FIELD];
	readString(env, ip, address);
	if (findPc(address) < 0 || listActivity == NULL)
		return;
	markFound(address);
	callVoid(env, listActivity, "JListUpdated", "(I)V", 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_GetClientConfig(JNIEnv *env, jobject self)
{
	char config[MAX_PCS * (2 * FIELD + 2) + 1] = "";
	if (!configured)
		return NULL;
	for (int i = 0; i < savedCount; i++) {
		strcat(config, saved[i].address);
		strcat(config, "\t");
		strcat(config, saved[i].password);
		strcat(config, "\n");
	}
	return toBytes(env, config);
}

JNIEXPORT void JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_SetPw(JNIEnv *env, jobject self, jbyteArray serverId, jstring passwordText)
{
	char address[FIELD];
	char password[FIELD];
	readAddress(env, serverId, address);
	readString(env, passwordText, password);
	savePassword(address, password, strlen(password));
}

JNIEXPORT void JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_ClearPw(JNIEnv *env, jobject self, jbyteArray serverId)
{
	char address[FIELD];
	SavedPassword *entry;
	readAddress(env, serverId, address);
	entry = findSaved(address);
	if (entry != NULL)
		*entry = saved[--savedCount];
}

JNIEXPORT jboolean JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_SetGoogleName(JNIEnv *env, jobject self, jstring name, jstring token)
{
	googleStatus = (name != NULL && token != NULL) ? 1 : 4;
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_GetGoogleStatus(JNIEnv *env, jobject self)
{
	return googleStatus;
}

JNIEXPORT void JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_SetActivity(JNIEnv *env, jobject self, jobject activity)
{
	setRef(env, &player, activity);
}

JNIEXPORT jboolean JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_Connect(JNIEnv *env, jobject self,
		jobject activity, jbyteArray serverId, jstring serverName, jboolean bAutoSelect)
{
	char address[FIELD];
	SavedPassword *entry;
	int pc;

	readAddress(env, serverId, address);
	pc = findPc(address);
	if (pc < 0 || !isFound(address))
		return JNI_FALSE;
	setRef(env, &player, activity);
	if (listActivity == NULL) {
		callVoid(env, player, "JError", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, "The client is not running."));
		return JNI_TRUE;
	}
	entry = findSaved(address);
	if (pcs[pc].password[0] != '\0' && (entry == NULL || strcmp(entry->password, pcs[pc].password) != 0)) {
		callVoid(env, player, "JPasswordRequired", "()V");
		return JNI_TRUE;
	}
	sessionPc = pc;
	callVoid(env, player, "JConnected", "()V");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_Disconnect(JNIEnv *env, jobject self)
{
	sessionPc = -1;
	if (player != NULL)
		callVoid(env, player, "JDisconnected", "()V");
}

JNIEXPORT jboolean JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_SendEvent(JNIEnv *env, jobject self, jint scanCode, jint keyCode, jint down)
{
	char text[FIELD + 64];
	if (sessionPc < 0)
		return JNI_FALSE;
	snprintf(text, sizeof text, "%s: key %d %d %d", pcs[sessionPc].name, (int)scanCode, (int)keyCode, (int)down);
	println(env, text);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_SendJoystickEvent(JNIEnv *env, jobject self,
		jint controlId, jboolean isPlayer2, jfloat x, jfloat y)
{
	char text[FIELD + 64];
	if (sessionPc < 0)
		return JNI_FALSE;
	snprintf(text, sizeof text, "%s: joystick %d %d %.2f %.2f", pcs[sessionPc].name, (int)controlId, (int)isPlayer2,
			(double)x, (double)y);
	println(env, text);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_AttachSurface(JNIEnv *env, jobject self,
		jobject s, jint id, jint ckey, jint vrMode, jfloat distance, jboolean vr)
{
}

JNIEXPORT void JNICALL Java_com_tallelio_remotedesktoplib_NativeLib_DetachSurface(JNIEnv *env, jobject self)
{
}
