/*
 * Replacement for the native library libpmtajava.so that 002_api's classes load with
 * System.loadLibrary("pmtajava"); not the MTA maker's library. It holds only the natives that the
 * Java code calls. Connection, Message and Recipient speak the same submission protocol as
 * 001_api's pure-Java classes, to 127.0.0.1 port 25; AccountingReader parses accounting XML with
 * libexpat.
 *
 * Java holds ids, not pointers: each free takes its id out of a table, so freeing 0, or an id
 * already freed through another path (a submitted message, say), does nothing.
 */
#include <jni.h>
#include <expat.h>
#include <fcntl.h>
#include <errno.h>
#include <pthread.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define ISE "java/lang/IllegalStateException"
#define IAE "java/lang/IllegalArgumentException"
#define IOE "java/io/IOException"
#define SE "com/selsavio/pmta/api/submitter/ServiceException"
#define EAE "com/selsavio/pmta/api/submitter/EmailAddressException"

#define FN(cls, name) JNICALL Java_com_selsavio_pmta_api_submitter_##cls##_##name
#define READER_FN(name) JNICALL Java_com_selsavio_pmta_api_accounter_AccountingReader_##name

static void throw(JNIEnv *env, const char *cls, const char *fmt, const char *arg)
{
    char text[1200];
    jclass c = (*env)->FindClass(env, cls);

    snprintf(text, sizeof text, fmt, arg);
    if (c != NULL)
        (*env)->ThrowNew(env, c, text);
}

/* ---- ids ---- */

enum kind { CONNECTION, MESSAGE, RECIPIENT, READER };

typedef struct handle {
    jlong id;
    enum kind kind;
    void *obj;
    struct handle *next;
} handle;

static handle *handles;
static jlong next_id = 1;
static pthread_mutex_t handles_lock = PTHREAD_MUTEX_INITIALIZER;

static jlong put(enum kind kind, void *obj)
{
    handle *h = calloc(1, sizeof *h);

    h->kind = kind;
    h->obj = obj;
    pthread_mutex_lock(&handles_lock);
    h->id = next_id++;
    h->next = handles;
    handles = h;
    pthread_mutex_unlock(&handles_lock);
    return h->id;
}

/* the object of the id, or NULL; take also removes it */
static void *find(jlong id, enum kind kind, int take)
{
    handle **p, *h;
    void *obj = NULL;

    pthread_mutex_lock(&handles_lock);
    for (p = &handles; (h = *p) != NULL; p = &h->next) {
        if (h->id == id && h->kind == kind) {
            obj = h->obj;
            if (take) {
                *p = h->next;
                free(h);
            }
            break;
        }
    }
    pthread_mutex_unlock(&handles_lock);
    return obj;
}

static void *get(JNIEnv *env, jlong id, enum kind kind)
{
    static const char *what[] = {
        "Connection invalid", "Message invalid: already submitted or aborted",
        "Recipient invalid", "Accounting reader invalid"
    };
    void *obj = find(id, kind, 0);

    if (obj == NULL)
        throw(env, ISE, "%s", what[kind]);
    return obj;
}

/* ---- growable byte buffers and strings ---- */

typedef struct buf {
    char *data;
    size_t len, cap;
} buf;

static void add(buf *b, const void *p, size_t n)
{
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, p, n);
    b->len += n;
    b->data[b->len] = 0;
}

static void adds(buf *b, const char *s)
{
    add(b, s, strlen(s));
}

/* a malloc'ed copy of a Java string, in modified UTF-8 */
static char *jstr(JNIEnv *env, jstring s)
{
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);

    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* ---- the checks of 001_api's Recipient and Message ---- */

static int label_char(int c)
{
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
        || c == '_' || c == '-';
}

/* ^[^@]+@label(\.label)+$ */
static int good_address(const char *a)
{
    const char *at = strchr(a, '@'), *p;
    int labels = 0, len = 0;

    if (at == NULL || at == a)
        return 0;
    for (p = at + 1;; p++) {
        if (*p == '.' || *p == 0) {
            if (len == 0)
                return 0;
            labels++;
            len = 0;
            if (*p == 0)
                break;
        } else if (label_char(*p))
            len++;
        else
            return 0;
    }
    return labels >= 2;
}

/* [0-9a-zA-Z_.-]+ */
static int good_name(const char *s)
{
    const char *p;

    for (p = s; *p; p++)
        if (!label_char(*p) && *p != '.')
            return 0;
    return p != s;
}

/* [\p{Graph}&&[^+=\"]]+ */
static int good_jobid(const char *s)
{
    const char *p;

    for (p = s; *p; p++)
        if (*p < '!' || *p > '~' || strchr("+=\"", *p))
            return 0;
    return p != s;
}

/* ---- Recipient ---- */

typedef struct var {
    char *name, *value;
    struct var *next;
} var;

typedef struct recipient {
    char *address;
    int notify;
    var *vars;
    struct recipient *next;
} recipient;

static void free_recipient(recipient *r)
{
    var *v, *next;

    for (v = r->vars; v != NULL; v = next) {
        next = v->next;
        free(v->name);
        free(v->value);
        free(v);
    }
    free(r->address);
    free(r);
}

static void add_var(recipient *r, const char *name, const char *value)
{
    var **p, *v = calloc(1, sizeof *v);

    v->name = strdup(name);
    v->value = strdup(value);
    for (p = &r->vars; *p != NULL; p = &(*p)->next)
        ;
    *p = v;
}

JNIEXPORT jlong FN(Recipient, alloc)(JNIEnv *env, jclass cls)
{
    recipient *r = calloc(1, sizeof *r);

    r->notify = 2;
    return put(RECIPIENT, r);
}

JNIEXPORT void FN(Recipient, init)(JNIEnv *env, jclass cls, jlong id, jstring address)
{
    recipient *r = get(env, id, RECIPIENT);
    char *a;

    if (r == NULL)
        return;
    a = jstr(env, address);
    if (!good_address(a)) {
        throw(env, EAE, "Invalid email address '%s'", a);
        free(a);
        return;
    }
    free(r->address);
    r->address = a;
}

JNIEXPORT void FN(Recipient, setNotify)(JNIEnv *env, jclass cls, jlong id, jint notify)
{
    recipient *r = get(env, id, RECIPIENT);

    if (r == NULL)
        return;
    if (notify & ~7)
        throw(env, IAE, "%s", "Invalid notification flag");
    else
        r->notify = notify;
}

JNIEXPORT void FN(Recipient, defineVariable)(JNIEnv *env, jclass cls, jlong id, jstring name,
                                             jstring value)
{
    recipient *r = get(env, id, RECIPIENT);
    char *n, *v;

    if (r == NULL)
        return;
    n = jstr(env, name);
    v = jstr(env, value);
    add_var(r, n, v);
    free(n);
    free(v);
}

JNIEXPORT void FN(Recipient, free)(JNIEnv *env, jclass cls, jlong id)
{
    recipient *r = find(id, RECIPIENT, 1);

    if (r != NULL)
        free_recipient(r);
}

/* ---- Message ---- */

enum { ENCODING_7BIT, ENCODING_8BIT, ENCODING_BASE64 };

typedef struct part {
    int number, encoding;
    buf data;
    unsigned char pending[3];
    int npending, line;
    struct part *next;
} part;

typedef struct message {
    char *originator, *envid, *jobid, *vmta;
    int verp, ret, has8bit;
    recipient *recipients;
    part *parts, *current;
} message;

static void free_message(message *m)
{
    recipient *r, *rnext;
    part *p, *pnext;

    for (r = m->recipients; r != NULL; r = rnext) {
        rnext = r->next;
        free_recipient(r);
    }
    for (p = m->parts; p != NULL; p = pnext) {
        pnext = p->next;
        free(p->data.data);
        free(p);
    }
    free(m->originator);
    free(m->envid);
    free(m->jobid);
    free(m->vmta);
    free(m);
}

/* base64 in lines of 76 characters, each ended by '\n', as 001_api's Base64 */
static void encode_group(part *p)
{
    static const char alphabet[] =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    unsigned v = p->pending[0] << 16 | p->pending[1] << 8 | p->pending[2];
    char out[4];
    int i;

    for (i = 0; i < 4; i++)
        out[i] = alphabet[(v >> (18 - 6 * i)) & 0x3f];
    add(&p->data, out, 4);
    p->npending = 0;
    p->line += 4;
    if (p->line == 76) {
        adds(&p->data, "\n");
        p->line = 0;
    }
}

/* pads the last group and ends its line, as 001_api's Part.flushBase64 */
static void flush_base64(part *p)
{
    int missing = 3 - p->npending;

    if (p->encoding != ENCODING_BASE64)
        return;
    if (p->npending > 0) {
        while (p->npending < 3)
            p->pending[p->npending++] = 0;
        encode_group(p);
        memset(p->data.data + p->data.len - missing - (p->line == 0), '=', missing);
    }
    if (p->line != 0)
        adds(&p->data, "\n");
    p->line = 0;
}

static message *get_message(JNIEnv *env, jlong id)
{
    return get(env, id, MESSAGE);
}

JNIEXPORT jlong FN(Message, alloc)(JNIEnv *env, jclass cls)
{
    message *m = calloc(1, sizeof *m);

    m->ret = -1;
    return put(MESSAGE, m);
}

JNIEXPORT void FN(Message, beginPart)(JNIEnv *env, jclass cls, jlong id, jint number);

JNIEXPORT void FN(Message, init)(JNIEnv *env, jclass cls, jlong id, jstring originator)
{
    message *m = get_message(env, id);

    if (m == NULL)
        return;
    free(m->originator);
    m->originator = jstr(env, originator);
    if (m->parts == NULL)
        FN(Message, beginPart)(env, cls, id, 1);
}

JNIEXPORT void FN(Message, setVerp)(JNIEnv *env, jclass cls, jlong id, jboolean verp)
{
    message *m = get_message(env, id);

    if (m != NULL)
        m->verp = verp;
}

JNIEXPORT void FN(Message, setReturnType)(JNIEnv *env, jclass cls, jlong id, jint ret)
{
    message *m = get_message(env, id);

    if (m == NULL)
        return;
    if (ret != 0 && ret != 1)
        throw(env, IAE, "%s", "Invalid return type");
    else
        m->ret = ret;
}

/* stores a checked string setting, or throws IllegalArgumentException with the text */
static void set_checked(JNIEnv *env, jlong id, size_t field, jstring value,
                        int (*good)(const char *), const char *text)
{
    message *m = get_message(env, id);
    char *v, **slot;

    if (m == NULL)
        return;
    v = jstr(env, value);
    if (!good(v)) {
        throw(env, IAE, "%s", text);
        free(v);
        return;
    }
    slot = (char **) ((char *) m + field);
    free(*slot);
    *slot = v;
}

JNIEXPORT void FN(Message, setEnvelopeID)(JNIEnv *env, jclass cls, jlong id, jstring envid)
{
    set_checked(env, id, offsetof(message, envid), envid, good_name, "Invalid envelope id");
}

JNIEXPORT void FN(Message, setVirtualMta)(JNIEnv *env, jclass cls, jlong id, jstring vmta)
{
    set_checked(env, id, offsetof(message, vmta), vmta, good_name, "Bad vmta name");
}

JNIEXPORT void FN(Message, setJobId)(JNIEnv *env, jclass cls, jlong id, jstring jobid)
{
    set_checked(env, id, offsetof(message, jobid), jobid, good_jobid, "Invalid job id");
}

/* copies the recipient, which may be freed before the message is submitted */
JNIEXPORT void FN(Message, addRecipient)(JNIEnv *env, jclass cls, jlong id, jlong rid)
{
    message *m = get_message(env, id);
    recipient *r, *copy, **p;
    var *v;

    if (m == NULL || (r = get(env, rid, RECIPIENT)) == NULL)
        return;
    copy = calloc(1, sizeof *copy);
    copy->address = strdup(r->address);
    copy->notify = r->notify;
    for (v = r->vars; v != NULL; v = v->next)
        add_var(copy, v->name, v->value);
    for (p = &m->recipients; *p != NULL; p = &(*p)->next)
        ;
    *p = copy;
}

JNIEXPORT void FN(Message, addData)(JNIEnv *env, jclass cls, jlong id, jbyteArray data)
{
    message *m = get_message(env, id);
    part *p;
    jsize i, n;
    jbyte *bytes;

    if (m == NULL)
        return;
    p = m->current;
    n = (*env)->GetArrayLength(env, data);
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    for (i = 0; i < n; i++) {
        if (p->encoding == ENCODING_BASE64) {
            p->pending[p->npending++] = bytes[i];
            if (p->npending == 3)
                encode_group(p);
        } else {
            add(&p->data, &bytes[i], 1);
            if (bytes[i] == '[')
                adds(&p->data, "[");
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void FN(Message, addMergeData)(JNIEnv *env, jclass cls, jlong id, jbyteArray data)
{
    message *m = get_message(env, id);
    jbyte *bytes;

    if (m == NULL)
        return;
    if (m->current->encoding == ENCODING_BASE64) {
        throw(env, ISE, "%s", "Merge parts are only allowed in 7 or 8 bit encoding.");
        return;
    }
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    add(&m->current->data, bytes, (*env)->GetArrayLength(env, data));
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void FN(Message, setEncoding)(JNIEnv *env, jclass cls, jlong id, jint encoding)
{
    message *m = get_message(env, id);

    if (m == NULL)
        return;
    if (encoding < ENCODING_7BIT || encoding > ENCODING_BASE64) {
        throw(env, IAE, "%s", "Encoding not recognized");
        return;
    }
    flush_base64(m->current);
    m->current->encoding = encoding;
    m->has8bit |= encoding == ENCODING_8BIT;
}

JNIEXPORT void FN(Message, addDateHeader)(JNIEnv *env, jclass cls, jlong id)
{
    static const char *days[] = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
    static const char *months[] = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
                                    "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
    message *m = get_message(env, id);
    char date[64], zone[8];
    time_t now = time(NULL);
    struct tm tm;

    if (m == NULL)
        return;
    localtime_r(&now, &tm);
    strftime(zone, sizeof zone, "%z", &tm);
    snprintf(date, sizeof date, "Date: %s, %02d %s %04d %02d:%02d:%02d %s\n", days[tm.tm_wday],
             tm.tm_mday, months[tm.tm_mon], tm.tm_year + 1900, tm.tm_hour, tm.tm_min, tm.tm_sec,
             zone);
    adds(&m->current->data, date);
}

JNIEXPORT void FN(Message, beginPart)(JNIEnv *env, jclass cls, jlong id, jint number)
{
    message *m = get_message(env, id);
    part **p, *n;
    char text[16];

    if (m == NULL)
        return;
    if (number < 1) {
        throw(env, IAE, "%s", "Part can not be less than 1");
        return;
    }
    for (p = &m->parts; *p != NULL && (*p)->number < number; p = &(*p)->next)
        ;
    if (*p != NULL && (*p)->number == number) {
        snprintf(text, sizeof text, "%d", number);
        throw(env, IAE, "Part %s already begun", text);
        return;
    }
    n = calloc(1, sizeof *n);
    n->number = number;
    n->next = *p;
    *p = n;
    m->current = n;
}

JNIEXPORT void FN(Message, free)(JNIEnv *env, jclass cls, jlong id)
{
    message *m = find(id, MESSAGE, 1);

    if (m != NULL)
        free_message(m);
}

/* ---- Connection ---- */

typedef struct connection {
    int fd;
    char in[4096];
    size_t inlen;
} connection;

/* reads one reply line without its CR LF; -1 at the end of the stream or on an error */
static int read_line(connection *c, char *line, size_t size)
{
    char *nl;
    ssize_t n;
    size_t len;

    while ((nl = memchr(c->in, '\n', c->inlen)) == NULL) {
        if (c->inlen == sizeof c->in)
            return -1;
        n = read(c->fd, c->in + c->inlen, sizeof c->in - c->inlen);
        if (n <= 0)
            return -1;
        c->inlen += n;
    }
    len = nl - c->in;
    if (len > 0 && c->in[len - 1] == '\r')
        len--;
    if (len >= size)
        len = size - 1;
    memcpy(line, c->in, len);
    line[len] = 0;
    c->inlen -= nl + 1 - c->in;
    memmove(c->in, nl + 1, c->inlen);
    return 0;
}

/* reads a reply, as 001_api's SmtpSocket.checkReply; io names the exception of a lost connection */
static int check_reply(JNIEnv *env, connection *c, const char *io)
{
    char line[1100];

    do {
        if (read_line(c, line, sizeof line) < 0) {
            throw(env, io, "%s", "connection to the MTA lost");
            return -1;
        }
        if (line[0] != '2' && line[0] != '3') {
            throw(env, SE, "SMTP command failed: %s", line);
            return -1;
        }
    } while (strlen(line) > 3 && line[3] == '-');
    return 0;
}

static int send_all(JNIEnv *env, connection *c, const char *data, size_t len, const char *io)
{
    ssize_t n;

    for (; len > 0; data += n, len -= n) {
        n = send(c->fd, data, len, MSG_NOSIGNAL);
        if (n < 0) {
            throw(env, io, "write to the MTA failed: %s", strerror(errno));
            return -1;
        }
    }
    return 0;
}

/* sends a command and checks its reply */
static int command(JNIEnv *env, connection *c, buf *cmd, const char *io)
{
    int rc = send_all(env, c, cmd->data, cmd->len, io);

    cmd->len = 0;
    return rc < 0 ? rc : check_reply(env, c, io);
}

JNIEXPORT jlong FN(Connection, alloc)(JNIEnv *env, jclass cls)
{
    connection *c = calloc(1, sizeof *c);

    c->fd = -1;
    return put(CONNECTION, c);
}

JNIEXPORT void FN(Connection, connect)(JNIEnv *env, jclass cls, jlong id, jstring spec)
{
    connection *c = get(env, id, CONNECTION);
    struct sockaddr_in addr;
    char *target, host[256];
    buf cmd = { 0 };

    if (c == NULL)
        return;
    target = jstr(env, spec);
    if (strcmp(target, "local:") != 0) {
        free(target);
        throw(env, IAE, "%s", "unsupported transport");
        return;
    }
    free(target);

    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons(25);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    c->fd = socket(AF_INET, SOCK_STREAM, 0);
    if (c->fd < 0 || connect(c->fd, (struct sockaddr *) &addr, sizeof addr) < 0) {
        throw(env, SE, "cannot connect to 127.0.0.1 port 25: %s", strerror(errno));
        if (c->fd >= 0)
            close(c->fd);
        c->fd = -1;
        return;
    }

    if (gethostname(host, sizeof host) != 0)
        strcpy(host, "localhost");
    adds(&cmd, "EHLO ");
    adds(&cmd, host);
    adds(&cmd, "\r\n");
    if (check_reply(env, c, SE) == 0 && command(env, c, &cmd, SE) == 0) {
        adds(&cmd, "XACK OFF\r\n");
        command(env, c, &cmd, SE);
    }
    free(cmd.data);
}

/* XDFN name="value", with '\' and '"' escaped */
static void xdfn(buf *cmd, const char *name, const char *value)
{
    adds(cmd, "XDFN ");
    adds(cmd, name);
    adds(cmd, "=\"");
    for (; *value; value++) {
        if (*value == '\\' || *value == '"')
            adds(cmd, "\\");
        add(cmd, value, 1);
    }
    adds(cmd, "\"\r\n");
}

/* the XMRG line, as 001_api's Message.send */
static void xmrg(buf *cmd, message *m)
{
    adds(cmd, "XMRG FROM:<");
    adds(cmd, m->originator);
    adds(cmd, "> VERSION=2 API=java BODY=");
    adds(cmd, m->has8bit ? "8BITMIME" : "7BIT");
    if (m->envid != NULL) {
        adds(cmd, " ENVID=");
        adds(cmd, m->envid);
    }
    if (m->ret >= 0)
        adds(cmd, m->ret ? " RET=FULL" : " RET=HDRS");
    if (m->verp)
        adds(cmd, " VERP");
    adds(cmd, "\r\n");
}

/* the XDFN and RCPT lines of a recipient, as 001_api's Recipient.send */
static void rcpt(buf *cmd, message *m, recipient *r)
{
    static const char *names[] = { "delay", "success", "failure" };
    static const int flags[] = { 4, 1, 2 };
    int i, parts = 0;
    var *v;

    if (m->jobid != NULL)
        xdfn(cmd, "*jobid", m->jobid);
    if (m->vmta != NULL)
        xdfn(cmd, "*vmta", m->vmta);
    for (v = r->vars; v != NULL; v = v->next) {
        xdfn(cmd, v->name, v->value);
        parts |= strcasecmp(v->name, "*parts") == 0;
    }
    if (!parts)
        xdfn(cmd, "*parts", "1");

    adds(cmd, "RCPT TO:<");
    adds(cmd, r->address);
    adds(cmd, "> NOTIFY=");
    if (r->notify == 0)
        adds(cmd, "never");
    for (i = 0; i < 3; i++) {
        if (r->notify & flags[i]) {
            if (cmd->data[cmd->len - 1] != '=')
                adds(cmd, ",");
            adds(cmd, names[i]);
        }
    }
    adds(cmd, "\r\n");
}

JNIEXPORT void FN(Connection, submit)(JNIEnv *env, jclass cls, jlong id, jlong msgid)
{
    connection *c = get(env, id, CONNECTION);
    message *m;
    recipient *r;
    part *p;
    buf cmd = { 0 };
    char line[64];

    if (c == NULL || (m = get_message(env, msgid)) == NULL)
        return;
    if (m->recipients == NULL) {
        throw(env, ISE, "%s", "Must have a recipient to submit");
        return;
    }
    if (c->fd < 0) {
        throw(env, IOE, "%s", "not connected to the MTA");
        return;
    }

    /* the message is used up by this submission, whatever its outcome */
    find(msgid, MESSAGE, 1);
    xmrg(&cmd, m);
    if (command(env, c, &cmd, IOE) == 0) {
        for (r = m->recipients; r != NULL; r = r->next)
            rcpt(&cmd, m, r);
        for (p = m->parts; p != NULL; p = p->next) {
            flush_base64(p);
            snprintf(line, sizeof line, "BDAT %lu XPRT=%d%s\r\n", (unsigned long) p->data.len,
                     p->number, p->next == NULL ? " LAST" : "");
            adds(&cmd, line);
            add(&cmd, p->data.data == NULL ? "" : p->data.data, p->data.len);
        }
        command(env, c, &cmd, IOE);
    }
    free(cmd.data);
    free_message(m);
}

JNIEXPORT void FN(Connection, free)(JNIEnv *env, jclass cls, jlong id)
{
    connection *c = find(id, CONNECTION, 1);
    char line[1100];

    if (c == NULL)
        return;
    if (c->fd >= 0) {
        if (send(c->fd, "QUIT\r\n", 6, MSG_NOSIGNAL) == 6)
            read_line(c, line, sizeof line);
        close(c->fd);
    }
    free(c);
}

/* ---- AccountingReader ---- */

#define FOLLOW 1

/* an open element: a structure once a child starts in it, else a field */
typedef struct frame {
    char *name;
    char **attributes;
    buf text;
    int structure;
    struct frame *up;
} frame;

typedef struct reader {
    int fd, follow, closed;
    char *file;
    XML_Parser parser;
    frame *top;
    JNIEnv *env;
    jobject proc;
    pthread_mutex_t lock;
    pthread_cond_t wake;
} reader;

static void free_frame(frame *f)
{
    char **a;

    for (a = f->attributes; *a != NULL; a++)
        free(*a);
    free(f->attributes);
    free(f->name);
    free(f->text.data);
    free(f);
}

/*
 * Calls the processor for the element: endStructure at the end of a structure, beginStructure
 * when it becomes one, processField for a field. Attributes go in a HashMap.
 */
static void call(reader *r, frame *f, int end)
{
    static const char *methods[][2] = {
        { "processField", "(Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;)V" },
        { "beginStructure", "(Ljava/lang/String;Ljava/util/Map;)V" },
        { "endStructure", "(Ljava/lang/String;)V" }
    };
    JNIEnv *env = r->env;
    int which = end ? 2 : f->structure;
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, r->proc),
                                           methods[which][0], methods[which][1]);
    jclass cls = (*env)->FindClass(env, "java/util/HashMap");
    jmethodID put = (*env)->GetMethodID(env, cls, "put",
                                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jobject map = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    jstring name = (*env)->NewStringUTF(env, f->name);
    jstring text = (*env)->NewStringUTF(env, f->text.data == NULL ? "" : f->text.data);
    jobject old;
    char **a;

    for (a = f->attributes; *a != NULL; a += 2) {
        jstring k = (*env)->NewStringUTF(env, a[0]), v = (*env)->NewStringUTF(env, a[1]);

        old = (*env)->CallObjectMethod(env, map, put, k, v);
        (*env)->DeleteLocalRef(env, old);
        (*env)->DeleteLocalRef(env, k);
        (*env)->DeleteLocalRef(env, v);
    }
    (*env)->CallVoidMethod(env, r->proc, method, name, map, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, map);
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env))
        XML_StopParser(r->parser, XML_FALSE);
}

static void XMLCALL on_start(void *data, const XML_Char *name, const XML_Char **attributes)
{
    reader *r = data;
    frame *f = calloc(1, sizeof *f);
    int i, n;

    if (r->top != NULL && !r->top->structure) {
        r->top->structure = 1;
        call(r, r->top, 0);
    }
    for (n = 0; attributes[n] != NULL; n++)
        ;
    f->attributes = calloc(n + 1, sizeof *f->attributes);
    for (i = 0; i < n; i++)
        f->attributes[i] = strdup(attributes[i]);
    f->name = strdup(name);
    f->up = r->top;
    r->top = f;
}

static void XMLCALL on_end(void *data, const XML_Char *name)
{
    reader *r = data;
    frame *f = r->top;

    r->top = f->up;
    call(r, f, f->structure);
    free_frame(f);
}

static void XMLCALL on_text(void *data, const XML_Char *s, int len)
{
    reader *r = data;

    if (r->top != NULL)
        add(&r->top->text, s, len);
}

/* feeds bytes to the parser; throws IOException with the parser's message and line on an error */
static int parse(JNIEnv *env, reader *r, const char *data, int len, int final)
{
    char text[1100];

    if (XML_Parse(r->parser, data, len, final) != XML_STATUS_ERROR)
        return 0;
    if (!(*env)->ExceptionCheck(env)) {
        snprintf(text, sizeof text, "%s: %s at line %lu", r->file,
                 XML_ErrorString(XML_GetErrorCode(r->parser)),
                 (unsigned long) XML_GetCurrentLineNumber(r->parser));
        throw(env, IOE, "%s", text);
    }
    return -1;
}

/* closes the file and drops the parser with its open elements */
static void stop(reader *r)
{
    frame *f;

    if (r->fd >= 0)
        close(r->fd);
    r->fd = -1;
    while ((f = r->top) != NULL) {
        r->top = f->up;
        free_frame(f);
    }
    if (r->parser != NULL)
        XML_ParserFree(r->parser);
    r->parser = NULL;
    free(r->file);
    r->file = NULL;
}

JNIEXPORT jlong READER_FN(alloc)(JNIEnv *env, jclass cls)
{
    reader *r = calloc(1, sizeof *r);

    r->fd = -1;
    pthread_mutex_init(&r->lock, NULL);
    pthread_cond_init(&r->wake, NULL);
    return put(READER, r);
}

JNIEXPORT void READER_FN(init)(JNIEnv *env, jclass cls, jlong id)
{
    get(env, id, READER);
}

JNIEXPORT void READER_FN(open)(JNIEnv *env, jobject self, jlong id, jstring file, jint flags,
                               jobject proc)
{
    reader *r = get(env, id, READER);

    if (r == NULL)
        return;
    stop(r);
    r->file = jstr(env, file);
    r->fd = open(r->file, O_RDONLY);
    if (r->fd < 0) {
        throw(env, IOE, "cannot open %s", r->file);
        return;
    }
    r->follow = flags & FOLLOW;
    r->closed = 0;
    r->parser = XML_ParserCreate(NULL);
    XML_SetUserData(r->parser, r);
    XML_SetElementHandler(r->parser, on_start, on_end);
    XML_SetCharacterDataHandler(r->parser, on_text);
}

/*
 * Parses what the file holds now. Without FOLLOW that is all of it, and the result false; with
 * FOLLOW it is true once something was read, after waiting for appended data until close.
 */
JNIEXPORT jboolean READER_FN(read)(JNIEnv *env, jobject self, jlong id, jobject proc)
{
    reader *r = get(env, id, READER);
    char data[65536];
    struct timespec until;
    ssize_t n;
    int got = 0;

    if (r == NULL)
        return JNI_FALSE;
    if (r->parser == NULL) {
        throw(env, IOE, "%s", "no accounting file open");
        return JNI_FALSE;
    }
    r->env = env;
    r->proc = proc;
    for (;;) {
        pthread_mutex_lock(&r->lock);
        n = r->closed;
        pthread_mutex_unlock(&r->lock);
        if (n)
            return JNI_FALSE;

        n = read(r->fd, data, sizeof data);
        if (n < 0) {
            throw(env, IOE, "%s", strerror(errno));
            return JNI_FALSE;
        }
        if (n > 0) {
            if (parse(env, r, data, n, 0) < 0)
                return JNI_FALSE;
            got = 1;
        } else if (!r->follow) {
            r->closed = 1;
            parse(env, r, NULL, 0, 1);
            return JNI_FALSE;
        } else if (got)
            return JNI_TRUE;
        else {
            clock_gettime(CLOCK_REALTIME, &until);
            until.tv_nsec += 100000000;
            if (until.tv_nsec >= 1000000000) {
                until.tv_sec++;
                until.tv_nsec -= 1000000000;
            }
            pthread_mutex_lock(&r->lock);
            if (!r->closed)
                pthread_cond_timedwait(&r->wake, &r->lock, &until);
            pthread_mutex_unlock(&r->lock);
        }
    }
}

/* stops the reading, also a read waiting in another thread */
JNIEXPORT void READER_FN(close)(JNIEnv *env, jobject self, jlong id, jobject proc)
{
    reader *r = get(env, id, READER);

    if (r == NULL)
        return;
    pthread_mutex_lock(&r->lock);
    r->closed = 1;
    pthread_cond_broadcast(&r->wake);
    pthread_mutex_unlock(&r->lock);
}

JNIEXPORT void READER_FN(free)(JNIEnv *env, jclass cls, jlong id)
{
    reader *r = find(id, READER, 1);

    if (r == NULL)
        return;
    stop(r);
    pthread_mutex_destroy(&r->lock);
    pthread_cond_destroy(&r->wake);
    free(r);
}
