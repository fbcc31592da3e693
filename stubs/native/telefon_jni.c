/*
 * Stand-in for the native SIP core (libtelefon_jni) behind pl.aldemex.sip.bridge.NativeSipBridge.
 *
 * The real core is a whole SIP engine and cannot be had. This library implements only the natives
 * the Kotlin/Java code calls, as a closed local SIP network inside one process:
 *  - a registrar for the accounts set in it. When the environment variable TELEFON_JNI_USERS names
 *    a file of "login password" lines, a registration (or an unregistered account's call) passes
 *    only with a matching password (403 for a wrong one, 404 for an unknown login); without the
 *    variable every login is accepted;
 *  - calls routed by login, extension or city number between registered accounts of every runtime
 *    in the process on the same server host; an unknown number fails with 404; a second call to a
 *    busy account is a waiting call when its slot allows one, else it is rejected busy (486); a
 *    call to one's own number comes back to the same account that way;
 *  - mute, hold, DTMF, blind and attended transfer, and recording (silent 16 kHz stereo PCM frames,
 *    as no audio is carried);
 *  - the other phones of the network, from the file TELEFON_JNI_PHONES names ("number [seconds]"
 *    lines): each a runtime without a callback whose one account is registered on every host. A call
 *    to one rings there and is answered after the seconds (without them, when told to). The FIFO
 *    TELEFON_JNI_CONTROL names takes "call PHONE TARGET", "answer PHONE" and "hangup PHONE" lines
 *    and writes each result, a SIP code, to stderr.
 * Frames use the little-endian layouts the Kotlin parsers read. 72-byte runtime/account frames go
 * through the registered callback from this library's own thread; call and caller-id frames wait
 * in per-runtime queues for the poll natives. Natives without a runtime handle find their runtime
 * by generation (unique per runtime) or by the calling thread's last runtime.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>

#define MAXRT 16
#define MAXCALLS 128
#define QCAP 256
#define MAXTIMERS 256
#define MAXOUT 512
#define MAXREC 16
#define FIELD 256

typedef struct {
    int bound, role, state;
    char login[FIELD], pass[FIELD], host[FIELD], display[FIELD], extension[FIELD], city[FIELD];
    int internal_enabled, waiting;
} account_t;

typedef struct { unsigned char *items[QCAP]; int lens[QCAP]; int head, count; } queue_t;

typedef struct {
    int valid; /* 0 none (null), 1 snapshot, 2 cleared (zero bytes) */
    int phase, outcome, reason, flags, code;
    long rev, op, parent, child;
    char target[FIELD];
} consult_t;

typedef struct { int valid, dir, phase, code; long call, op; char target[FIELD]; } blind_t;

typedef struct {
    int state; /* 0 none, 1 waiting, 2 gone, 3 promoted */
    long token, caller, promoted;
    int slot;
    char user[FIELD], display[FIELD], to[FIELD];
} waiting_t;

typedef struct {
    int used, state;
    long handle, gen, seq, answer_after; /* answer_after: a phone's delay before it answers (ms), -1 never */
    jobject cb;
    account_t acc[11];
    queue_t callq, cidq;
    waiting_t wait;
    consult_t consult;
    blind_t blind;
} runtime_t;

typedef struct {
    long id, peer, xfer;  /* xfer: transferor leg (blind target leg) or consult parent (consult leg) */
    int used, rt, slot, state, dir, muted, internal, role, answered, hold, hold_target;
    long hold_until, ended_at;
    char user[FIELD], display[FIELD], to[FIELD], dtmf[65];
} call_t;

typedef struct { long due, a, b; int type; } timer_t_;
typedef struct { long handle; int len; unsigned char data[72]; char *text; } out_t;
typedef struct { long id, gen, call, start, delivered; int used; } rec_t;

enum { T_REGISTER = 1, T_START, T_STOP, T_ROUTE, T_BLIND, T_CONSULT, T_READY, T_RETURN, T_COMMIT, T_END, T_ANSWER };

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static JavaVM *jvm;
static jmethodID on_frame, on_failure;
static runtime_t rts[MAXRT];
static call_t calls[MAXCALLS];
static timer_t_ timers[MAXTIMERS];
static out_t outbox[MAXOUT];
static rec_t recs[MAXREC];
static int out_head, out_count, worker_started;
static long next_handle = 1, next_gen = 1, next_id = 1;
static long delivering;
static __thread long current_handle;

static long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static void put16(unsigned char *b, int o, int v) { b[o] = v & 0xff; b[o + 1] = (v >> 8) & 0xff; }
static void put32(unsigned char *b, int o, int32_t v) { for (int i = 0; i < 4; i++) b[o + i] = ((uint32_t)v >> (8 * i)) & 0xff; }
static void put64(unsigned char *b, int o, int64_t v) { for (int i = 0; i < 8; i++) b[o + i] = ((uint64_t)v >> (8 * i)) & 0xff; }

/* ---------- lookups ---------- */

static runtime_t *rt_by_handle(long h) {
    for (int i = 0; i < MAXRT; i++) if (rts[i].used && rts[i].handle == h) return &rts[i];
    return NULL;
}
static runtime_t *rt_by_gen(long g) {
    for (int i = 0; i < MAXRT; i++) if (rts[i].used && rts[i].gen == g) return &rts[i];
    return NULL;
}
static runtime_t *rt_current(void) { return rt_by_handle(current_handle); }
static runtime_t *rt_of(call_t *c) { return c ? &rts[c->rt] : NULL; }
static call_t *call_by_id(long id) {
    if (id <= 0) return NULL;
    for (int i = 0; i < MAXCALLS; i++) if (calls[i].used && calls[i].id == id) return &calls[i];
    return NULL;
}
static call_t *call_in(runtime_t *r, long id) {
    call_t *c = call_by_id(id);
    return r && c && rt_of(c) == r ? c : NULL;
}
static int live(call_t *c) { return c && c->state >= 1 && c->state <= 7; }
static void unhold(call_t *c) { if (c) c->hold = c->hold_target = 0; }

static void copy_bytes(JNIEnv *env, jbyteArray a, char *dst) {
    dst[0] = 0;
    if (!a) return;
    jsize n = (*env)->GetArrayLength(env, a);
    if (n >= FIELD) n = FIELD - 1;
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)dst);
    dst[n] = 0;
}

static void timer_add(long delay, int type, long a, long b) {
    for (int i = 0; i < MAXTIMERS; i++) {
        if (!timers[i].type) {
            timers[i] = (timer_t_){now_ms() + delay, a, b, type};
            pthread_cond_signal(&cv);
            return;
        }
    }
}

/* ---------- frames ---------- */

static void out_push(runtime_t *r, const unsigned char *frame, char *text) {
    if (out_count == MAXOUT) { free(text); return; }
    out_t *o = &outbox[(out_head + out_count++) % MAXOUT];
    o->handle = r->handle;
    o->text = text;
    if (frame) memcpy(o->data, frame, 72);
    o->len = frame ? 72 : 0;
    pthread_cond_signal(&cv);
}

static void runtime_frame(runtime_t *r, int kind, long req, int op, int result, int cause) {
    unsigned char b[72] = {0};
    put32(b, 0, 0x31524654); put16(b, 4, 1); put16(b, 6, kind); put64(b, 8, req);
    put32(b, 16, op); put32(b, 20, result); put64(b, 24, r->gen); put32(b, 56, r->state);
    put32(b, 68, cause << 16);
    out_push(r, b, NULL);
}

static void account_frame(runtime_t *r, int kind, long req, int op, int slot, int state, int code) {
    unsigned char b[72] = {0};
    put32(b, 0, 0x31524654); put16(b, 4, 1); put16(b, 6, kind); put64(b, 8, req);
    put32(b, 16, op); put64(b, 24, r->gen); put64(b, 40, slot); put32(b, 56, state); put32(b, 68, code);
    out_push(r, b, NULL);
}

static void enqueue(queue_t *q, const unsigned char *b, int len) {
    if (q->count == QCAP) return;
    unsigned char *copy = malloc(len);
    memcpy(copy, b, len);
    int at = (q->head + q->count++) % QCAP;
    q->items[at] = copy;
    q->lens[at] = len;
}

/* Moves a leg to state and queues its call frame (internal consult legs and phones have no frames). */
static void leg_frame(call_t *c, int state, int kind, long req, int op, int extra, int stored) {
    int old = c->state;
    c->state = state;
    if (state >= 8) c->ended_at = now_ms();
    runtime_t *r = rt_of(c);
    if (c->internal || !r->cb) return;
    unsigned char b[104] = {0};
    put32(b, 0, 0x31434654); put16(b, 4, 1); put16(b, 6, kind); put64(b, 8, req);
    put32(b, 16, op); put64(b, 24, r->gen); put64(b, 32, c->id); put64(b, 40, ++r->seq);
    put64(b, 48, r->seq); put32(b, 64, state); put32(b, 68, c->dir);
    put32(b, 72, 0x01 | (c->dir == 1 ? 0x04 : 0) | (c->muted ? 0x20 : 0) | extra);
    put32(b, 84, stored); put32(b, 92, old); put32(b, 96, kind == 2 ? 1 : 0);
    enqueue(&r->callq, b, 104);
}

static int valid_dial_user(const char *s) {
    size_t n = strlen(s);
    if (n == 0 || n > 64) return 0;
    for (size_t i = 0; i < n; i++) {
        char ch = s[i];
        if (!((ch >= '0' && ch <= '9') || ch == '*' || ch == '#' || (ch == '+' && i == 0 && n > 1))) return 0;
    }
    return 1;
}

/* Copies at most max bytes of UTF-8 text, never cutting a character. */
static int put_text(unsigned char *b, int o, const char *s, int max) {
    int n = (int)strlen(s);
    if (n > max) { n = max; while (n > 0 && ((unsigned char)s[n] & 0xC0) == 0x80) n--; }
    memcpy(b + o, s, n);
    return n;
}

/* Identity extension of a 576-byte block (bytes 0..127 of the block are not part of it). */
static void identity_block(unsigned char *b, const char *user, const char *display, const char *to) {
    put32(b, 128, 1);
    if (strlen(to) <= 32) put32(b, 140, put_text(b, 144, to, 32));
    if (strlen(user) <= 40) put32(b, 176, put_text(b, 184, user, 40));
    put32(b, 180, put_text(b, 224, display, 80));
}

/* Caller-id frame (576 bytes, version 2): a response to requestId, or a busy notification. */
static void caller_id_frame(runtime_t *r, long req, int result, call_t *c, int slot,
                            const char *user, const char *display, const char *to) {
    unsigned char b[576] = {0};
    if (!r->cb) return;
    put32(b, 0, 0x31494654); put16(b, 4, 2); put16(b, 6, req ? 1 : 2); put64(b, 8, req);
    put32(b, 16, 14); put32(b, 20, result);
    if (!c && req) { enqueue(&r->cidq, b, 576); return; } /* error response: no payload */
    put64(b, 24, r->gen); put64(b, 32, c ? c->id : next_id++);
    if (valid_dial_user(user)) {
        put32(b, 40, 1); put32(b, 44, 3); put32(b, 48, (int)strlen(user));
        memcpy(b + 56, user, strlen(user));
    }
    if (!req) put32(b, 52, slot);
    identity_block(b, user, display, to);
    enqueue(&r->cidq, b, 576);
}

/* ---------- registrar ---------- */

/* 0 when the credentials pass, else the SIP code a registrar answers. */
static int credentials(const char *login, const char *pass) {
    const char *path = getenv("TELEFON_JNI_USERS");
    if (!path || !*path) return 0;
    FILE *f = fopen(path, "r");
    if (!f) return 403;
    char line[2 * FIELD + 8], user[FIELD], password[FIELD];
    int code = 404;
    while (fgets(line, sizeof line, f)) {
        if (line[0] == '#' || sscanf(line, "%255s %255s", user, password) != 2) continue;
        if (strcmp(user, login) == 0) { code = strcmp(password, pass) == 0 ? 0 : 403; break; }
    }
    fclose(f);
    return code;
}

static void registration_failure(runtime_t *r, int code) {
    char *text = malloc(256);
    snprintf(text, 256, "REGISTER_FAILURE code=%d prior=N challenges=1 credentials=T stale=NONE "
             "nonce_changed=N algorithm=MD5 qop=AUTH start_step=REGISTER errno=0 success_age_ms=-1", code);
    out_push(r, NULL, text);
}

/* Which number a target names on an account: 1 login or city number, 2 extension, 0 none. */
static int names(const account_t *a, const char *target) {
    if (strcmp(a->login, target) == 0 || (a->city[0] && strcmp(a->city, target) == 0)) return 1;
    if (a->internal_enabled && a->extension[0] && strcmp(a->extension, target) == 0) return 2;
    return 0;
}

static runtime_t *route(const char *host, const char *raw, int *slot, int *kind) {
    char target[FIELD];
    snprintf(target, sizeof target, "%s", strncasecmp(raw, "sip:", 4) == 0 ? raw + 4 : raw);
    char *at = strchr(target, '@');
    if (at) *at = 0;
    for (int i = 0; i < MAXRT; i++) {
        if (!rts[i].used || rts[i].state != 2) continue;
        for (int s = 1; s <= 10; s++) {
            account_t *a = &rts[i].acc[s];
            if (a->bound && a->state == 3 && (!a->host[0] || !host[0] || strcasecmp(a->host, host) == 0) &&
                (*kind = names(a, target))) {
                *slot = s;
                return &rts[i];
            }
        }
    }
    return NULL;
}

/* The number a caller presents: its extension on internal calls, else its city number or login. */
static const char *presented(const account_t *a, int kind) {
    if (kind == 2 && a->extension[0]) return a->extension;
    return a->city[0] ? a->city : a->login;
}

/* The runtime's live call, if any. */
static call_t *busy(runtime_t *r) {
    for (int i = 0; i < MAXCALLS; i++) if (calls[i].used && &rts[calls[i].rt] == r && !calls[i].internal && live(&calls[i])) return &calls[i];
    return NULL;
}

static call_t *new_leg(runtime_t *r, int slot, int dir, int internal) {
    for (int i = 0; i < MAXCALLS; i++) {
        call_t *c = &calls[i];
        if (c->used && c->state >= 8 && now_ms() - c->ended_at > 60000) c->used = 0;
        if (!c->used) {
            memset(c, 0, sizeof *c);
            c->used = 1; c->id = next_id++; c->rt = (int)(r - rts); c->slot = slot; c->dir = dir;
            c->internal = internal;
            if (!internal) {
                /* A new call clears the previous call's transfer results. */
                if (r->consult.valid) r->consult.valid = 2;
                if (r->blind.valid) r->blind.valid = 2;
            }
            return c;
        }
    }
    return NULL;
}

/* Offers a call from leg `from` (account fa) to the account the target names. Returns 0 when it
 * rings or waits there, else the SIP code of the failure. */
static int offer(call_t *from, account_t *fa, const char *target, int role, long xfer, call_t **ringing) {
    int slot = 0, kind = 0;
    *ringing = NULL;
    runtime_t *to = route(fa->host, target, &slot, &kind);
    if (!to) return 404;
    const char *user = presented(fa, kind);
    if (busy(to)) {
        if (to->acc[slot].waiting && to->wait.state != 1 && role == 0) {
            waiting_t *w = &to->wait;
            memset(w, 0, sizeof *w);
            w->state = 1; w->token = next_id++; w->caller = from->id; w->slot = slot;
            snprintf(w->user, FIELD, "%s", user);
            snprintf(w->display, FIELD, "%s", fa->display);
            snprintf(w->to, FIELD, "%s", target);
            return 0;
        }
        caller_id_frame(to, 0, 486, NULL, slot, user, fa->display, target);
        return 486;
    }
    call_t *in = new_leg(to, slot, 1, 0);
    if (!in) return 503;
    snprintf(in->user, FIELD, "%s", user);
    snprintf(in->display, FIELD, "%s", fa->display);
    snprintf(in->to, FIELD, "%s", target);
    in->peer = from->id; in->role = role; in->xfer = xfer;
    from->peer = in->id;
    leg_frame(in, 1, 2, 0, 7, 0, 0);
    if (!to->cb && to->answer_after >= 0) timer_add(to->answer_after, T_ANSWER, in->id, 0);
    *ringing = in;
    return 0;
}

/* Routes a new outgoing leg to its target: 0 when it rings or waits there, else the SIP code. */
static int route_call(call_t *c) {
    call_t *in;
    account_t *a = &rt_of(c)->acc[c->slot];
    int code = a->state == 1 ? credentials(a->login, a->pass) : 0;
    if (!code) code = offer(c, a, c->to, 0, 0, &in);
    if (code == 404 || code == 403 || code == 503) leg_frame(c, 9, 2, 0, 7, 0, code);
    else if (code) leg_frame(c, 8, 2, 0, 7, 0, code);
    else leg_frame(c, 3, 2, 0, 7, 0, 0);
    return code;
}

/* ---------- transfers ---------- */

static void consult_set(runtime_t *r, int phase, int outcome, int reason, int flags, int code) {
    consult_t *t = &r->consult;
    t->phase = phase; t->outcome = outcome; t->reason = reason; t->flags = flags; t->code = code;
    t->rev++;
}
static int consult_active(runtime_t *r) { return r->consult.valid == 1 && r->consult.phase < 11; }

static void blind_set(runtime_t *r, int dir, int phase, int code, long call, long op, const char *target) {
    blind_t *t = &r->blind;
    t->valid = 1; t->dir = dir; t->phase = phase; t->code = code; t->call = call; t->op = op;
    if (target != t->target) snprintf(t->target, FIELD, "%s", target);
}

static void leg_end(call_t *c, int local, int stored, long req, int op);

/* The transferor's blind transfer did not complete: the transferee comes back to it. */
static void blind_fail(call_t *a, call_t *b, int code) {
    runtime_t *r = rt_of(a);
    if (live(a)) {
        blind_set(r, 1, 4, code, a->id, r->blind.op, r->blind.target);
        if (live(b)) { a->peer = b->id; b->peer = a->id; b->xfer = 0; }
        else leg_end(a, 0, 0, 0, 7);
    } else if (live(b)) {
        b->peer = 0;
        leg_end(b, 0, 0, 0, 7);
    }
}

/* Ends a leg (local: the user's command) and what hangs on it. */
static void leg_end(call_t *c, int local, int stored, long req, int op) {
    if (!live(c)) return;
    runtime_t *r = rt_of(c);
    if (local) leg_frame(c, 7, 1, req, op, 0x80, 0);
    leg_frame(c, 8, 2, 0, 7, local ? 0x80 : 0, stored);
    for (int i = 0; i < MAXRT; i++) if (rts[i].used && rts[i].wait.state == 1 && rts[i].wait.caller == c->id) rts[i].wait.state = 2;
    call_t *p = call_by_id(c->peer);
    if (c->role == 1 && !c->answered) {           /* blind target refused or gone */
        blind_fail(call_by_id(c->xfer), p, c->dir == 1 ? (stored ? stored : 603) : 487);
        return;
    }
    if (c->dir == 1 && !c->answered && p && p->internal) { /* consult target refused */
        runtime_t *pr = rt_of(p);
        p->state = 8;
        call_t *parent = call_by_id(pr->consult.parent);
        unhold(parent);
        consult_set(pr, 11, 2, 5, 0, stored ? stored : 603);
        return;
    }
    if (c->internal) return;
    /* A consult whose original call ended is cancelled, and its consult leg with it. */
    if (consult_active(r) && r->consult.parent == c->id) {
        call_t *x = call_by_id(r->consult.child);
        if (x) { x->state = 8; leg_end(call_by_id(x->peer), 0, 0, 0, 7); }
        consult_set(r, 12, 2, 3, 0, r->consult.code);
    }
    if (p && p->internal && live(p)) {            /* consult target hung up */
        runtime_t *pr = rt_of(p);
        p->state = 8;
        call_t *parent = call_by_id(pr->consult.parent);
        unhold(parent);
        if (consult_active(pr)) consult_set(pr, 11, 2, 4, 0, pr->consult.code);
        return;
    }
    if (p && p->peer == c->id) {
        if (p->state <= 3 && p->dir == 2) leg_end(p, 0, stored ? stored : 487, 0, 7);
        else leg_end(p, 0, p->dir == 1 && !p->answered ? 487 : 0, 0, 7);
    }
}

/* Answers a ringing incoming leg: its caller, consult or blind transfer is connected to it. */
static int answer(call_t *c, long token) {
    if (!c) return -2;
    if (c->state != 1) return live(c) ? -16 : 0;
    call_t *p = call_by_id(c->peer);
    c->answered = 1;
    leg_frame(c, 5, 1, token, 9, 0x40, 0);
    leg_frame(c, 6, 2, 0, 7, 0, 0);
    if (p && p->internal) {                       /* consult target answered */
        p->state = 6;
        consult_set(rt_of(p), 4, 1, 1, 0x01 | 0x02 | 0x08 | 0x20, 200);
        timer_add(100, T_READY, p->xfer, 0);
    } else if (c->role == 1) {                    /* blind transfer target answered */
        call_t *a = call_by_id(c->xfer);
        if (live(a)) {
            runtime_t *ar = rt_of(a);
            blind_set(ar, 1, 3, 200, a->id, ar->blind.op, ar->blind.target);
            leg_end(a, 0, 0, 0, 7);
        }
        if (p) {
            p->xfer = 0;
            blind_set(rt_of(p), 2, 3, 200, p->id, a ? rt_of(a)->blind.op : next_id++, c->to);
        }
    } else if (p && p->state < 6) {
        leg_frame(p, 6, 2, 0, 7, 0, 0);
    }
    return 0;
}

/* ---------- timers ---------- */

static void fire(timer_t_ *t) {
    runtime_t *r;
    call_t *c, *in;
    switch (t->type) {
    case T_REGISTER: {
        if (!(r = rt_by_handle(t->a)) || r->state != 2) return;
        account_t *a = &r->acc[t->b];
        if (!a->bound || a->state != 2) return;
        int code = credentials(a->login, a->pass);
        a->state = code ? 4 : 3;
        account_frame(r, 2, 0, 19, (int)t->b, a->state, code ? code : 200);
        if (code) registration_failure(r, code);
        return;
    }
    case T_START:
        if (!(r = rt_by_handle(t->a)) || r->state != 1) return;
        r->state = 2;
        runtime_frame(r, 2, 0, 3, 200, 2);
        return;
    case T_STOP:
        if (!(r = rt_by_handle(t->a)) || r->state != 3) return;
        r->state = 0;
        runtime_frame(r, 2, 0, 4, 200, 3);
        return;
    case T_ROUTE:
        if (live(c = call_by_id(t->a)) && !c->peer) route_call(c);
        return;
    case T_BLIND: {
        if (!live(c = call_by_id(t->a)) || (r = rt_of(c))->blind.valid != 1 || r->blind.phase != 1) return;
        call_t *b = call_by_id(c->peer);
        if (!live(b)) return;
        int code = offer(b, &rt_of(b)->acc[b->slot], r->blind.target, 1, c->id, &in);
        if (code || !in) { b->peer = c->id; blind_set(r, 1, 4, code ? code : 486, c->id, r->blind.op, r->blind.target); return; }
        b->xfer = c->id;
        c->peer = 0;
        blind_set(r, 1, 2, 202, c->id, r->blind.op, r->blind.target);
        return;
    }
    case T_CONSULT: {
        if (!live(c = call_by_id(t->a)) || !consult_active(r = rt_of(c)) || r->consult.phase != 1) return;
        call_t *x = new_leg(r, c->slot, 2, 1);
        if (!x) return;
        snprintf(x->to, FIELD, "%s", r->consult.target);
        int code = offer(x, &r->acc[c->slot], r->consult.target, 2, c->id, &in);
        if (code || !in) { x->state = 8; unhold(c); consult_set(r, 11, 2, 5, 0, code ? code : 486); return; }
        x->state = 2;
        x->xfer = c->id;
        r->consult.child = x->id;
        consult_set(r, 3, 1, 1, 0x01 | 0x08, 180);
        return;
    }
    case T_READY:
        if (!(c = call_by_id(t->a)) || !consult_active(r = rt_of(c)) || r->consult.phase != 4) return;
        consult_set(r, 5, 1, 1, 0x01 | 0x02 | 0x08 | 0x10 | 0x20, 200);
        return;
    case T_RETURN:
        if (!(c = call_by_id(t->a)) || !consult_active(r = rt_of(c))) return;
        if (r->consult.phase == 8) { consult_set(r, 9, 2, 2, 0x01, 0); timer_add(100, T_RETURN, c->id, 0); }
        else if (r->consult.phase == 9) { unhold(c); consult_set(r, 11, 2, 2, 0, 0); }
        return;
    case T_COMMIT: {
        if (!(c = call_by_id(t->a)) || !consult_active(r = rt_of(c)) || r->consult.phase != 7) return;
        call_t *b = call_by_id(c->peer), *x = call_by_id(r->consult.child), *y = x ? call_by_id(x->peer) : NULL;
        if (!live(b) || !live(y)) { unhold(c); consult_set(r, 14, 3, 7, 0, 500); return; }
        /* The two remote parties are joined; each is told who it now talks to. */
        b->peer = y->id; y->peer = b->id; c->peer = 0; x->peer = 0; x->state = 8;
        consult_set(r, 13, 4, 1, 0x04 | 0x40, 200);
        timer_add(200, T_END, c->id, 0); /* the completion is reported before the call ends */
        blind_set(rt_of(b), 2, 3, 200, b->id, r->consult.op, presented(&rt_of(y)->acc[y->slot], 1));
        blind_set(rt_of(y), 2, 3, 200, y->id, r->consult.op, presented(&rt_of(b)->acc[b->slot], 1));
        return;
    }
    case T_END:
        leg_end(call_by_id(t->a), 0, 0, 0, 7);
        return;
    case T_ANSWER:
        answer(call_by_id(t->a), 0);
        return;
    }
}

static void *worker(void *unused) {
    (void)unused;
    JNIEnv *env;
    JavaVMAttachArgs args = {JNI_VERSION_1_6, "telefon-core", NULL};
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, &args);
    pthread_mutex_lock(&mu);
    for (;;) {
        if (out_count) {
            out_t o = outbox[out_head];
            out_head = (out_head + 1) % MAXOUT;
            out_count--;
            runtime_t *r = rt_by_handle(o.handle);
            if (!r || !r->cb) { free(o.text); continue; }
            jobject cb = r->cb;
            delivering = o.handle;
            pthread_mutex_unlock(&mu);
            if (o.text) {
                jstring s = (*env)->NewStringUTF(env, o.text);
                (*env)->CallVoidMethod(env, cb, on_failure, s);
                (*env)->DeleteLocalRef(env, s);
                free(o.text);
            } else {
                jbyteArray a = (*env)->NewByteArray(env, o.len);
                (*env)->SetByteArrayRegion(env, a, 0, o.len, (jbyte *)o.data);
                (*env)->CallBooleanMethod(env, cb, on_frame, a);
                (*env)->DeleteLocalRef(env, a);
            }
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
            pthread_mutex_lock(&mu);
            delivering = 0;
            pthread_cond_broadcast(&cv);
            continue;
        }
        long now = now_ms(), next = now + 1000;
        int fired = 0;
        for (int i = 0; i < MAXTIMERS; i++) {
            if (!timers[i].type) continue;
            if (timers[i].due <= now) {
                timer_t_ t = timers[i];
                timers[i].type = 0;
                fire(&t);
                fired = 1;
            } else if (timers[i].due < next) next = timers[i].due;
        }
        if (fired) continue;
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        long wait = next - now;
        until.tv_sec += wait / 1000;
        until.tv_nsec += (wait % 1000) * 1000000;
        if (until.tv_nsec >= 1000000000) { until.tv_sec++; until.tv_nsec -= 1000000000; }
        pthread_cond_timedwait(&cv, &mu, &until);
    }
    return NULL;
}

/* ---------- phones ---------- */

static int end_command(runtime_t *r, long id, long token, int op);

static runtime_t *phone(const char *number) {
    for (int i = 0; i < MAXRT; i++) if (rts[i].used && !rts[i].cb && strcmp(rts[i].acc[1].login, number) == 0) return &rts[i];
    return NULL;
}

/* One control line; its result goes to stderr as a SIP code: 180 ringing, 182 waiting, 200 done. */
static void command(const char *line) {
    char verb[16], number[FIELD], target[FIELD];
    int n = sscanf(line, "%15s %255s %255s", verb, number, target), code = 400;
    pthread_mutex_lock(&mu);
    runtime_t *r = n >= 2 ? phone(number) : NULL;
    call_t *c = r ? busy(r) : NULL;
    if (n >= 2 && !r) code = 404;
    else if (n == 3 && strcmp(verb, "call") == 0) {
        if (c) code = 486;
        else if (!(c = new_leg(r, 1, 2, 0))) code = 503;
        else {
            snprintf(c->to, FIELD, "%s", target);
            leg_frame(c, 2, 1, 0, 20, 0, 0);
            code = route_call(c);
            if (!code) code = c->peer ? 180 : 182;
        }
    } else if (n == 2 && strcmp(verb, "answer") == 0) code = answer(c, 0) ? 481 : 200;
    else if (n == 2 && strcmp(verb, "hangup") == 0) code = c && !end_command(r, c->id, 0, 11) ? 200 : 481;
    pthread_mutex_unlock(&mu);
    fprintf(stderr, "telefon_jni: %.*s: %d\n", (int)strcspn(line, "\n"), line, code);
}

/* Reads the control FIFO, reopened after each writer closes it. */
static void *control(void *path) {
    char line[2 * FIELD + 32];
    for (FILE *f; (f = fopen(path, "r")); fclose(f))
        while (fgets(line, sizeof line, f)) command(line);
    return NULL;
}

/* Sets up the phones of the table and starts reading the control FIFO. */
static void start_phones(void) {
    const char *path = getenv("TELEFON_JNI_PHONES");
    FILE *f = path && *path ? fopen(path, "r") : NULL;
    char line[2 * FIELD + 8], number[FIELD];
    double seconds;
    while (f && fgets(line, sizeof line, f)) {
        int n = line[0] == '#' ? 0 : sscanf(line, "%255s %lf", number, &seconds);
        runtime_t *r = NULL;
        for (int i = 0; i < MAXRT && n > 0 && !r; i++) if (!rts[i].used) r = &rts[i];
        if (!r) continue;
        memset(r, 0, sizeof *r);
        r->used = 1; r->state = 2; r->handle = next_handle++; r->gen = next_gen++;
        r->answer_after = n == 2 ? (long)(seconds * 1000) : -1;
        r->acc[1].bound = 1; r->acc[1].state = 3;
        snprintf(r->acc[1].login, FIELD, "%s", number);
    }
    if (f) fclose(f);
    path = getenv("TELEFON_JNI_CONTROL");
    struct stat st;
    pthread_t thread;
    if (!path || !*path || (mkfifo(path, 0600) && (stat(path, &st) || !S_ISFIFO(st.st_mode)))) return;
    if (pthread_create(&thread, NULL, control, (void *)path) == 0) pthread_detach(thread);
}

/* ---------- JNI ---------- */

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_pl_aldemex_sip_bridge_NativeSipBridge_##name
#define LOCKED_RT(h) runtime_t *r; pthread_mutex_lock(&mu); current_handle = (h); r = rt_by_handle(h)
#define RETURN(v) do { pthread_mutex_unlock(&mu); return (v); } while (0)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)reserved;
    jvm = vm;
    return JNI_VERSION_1_6;
}

JNI(jlong, nativeRuntimeCreate)(JNIEnv *env, jobject self, jobject callback, jint transport) {
    (void)self; (void)transport;
    jclass type = (*env)->FindClass(env, "pl/aldemex/sip/bridge/NativeRuntimeFrameCallback");
    if (!type || !callback) return 0;
    pthread_mutex_lock(&mu);
    on_frame = (*env)->GetMethodID(env, type, "onNativeFrame", "([B)Z");
    on_failure = (*env)->GetMethodID(env, type, "onNativeRegistrationFailure", "(Ljava/lang/String;)V");
    runtime_t *r = NULL;
    for (int i = 0; i < MAXRT && !r; i++) if (!rts[i].used) r = &rts[i];
    if (!r) RETURN(0);
    memset(r, 0, sizeof *r);
    r->used = 1; r->handle = next_handle++; r->gen = next_gen++;
    r->cb = (*env)->NewGlobalRef(env, callback);
    current_handle = r->handle;
    if (!worker_started) {
        pthread_t thread;
        worker_started = pthread_create(&thread, NULL, worker, NULL) == 0;
        if (worker_started) pthread_detach(thread);
        if (worker_started) start_phones();
    }
    RETURN(r->handle);
}

JNI(jint, nativeRuntimeStatus)(JNIEnv *env, jobject self, jlong h, jlong token) {
    (void)env; (void)self;
    LOCKED_RT(h);
    if (!r) RETURN(-2);
    runtime_frame(r, 1, token, 5, 0, 0);
    RETURN(0);
}

static int set_account(JNIEnv *env, account_t *a, jbyteArray user, jbyteArray pass, jbyteArray host, jint port) {
    if (!user || !pass || !host || port < 1 || port > 65535) return -22;
    if ((*env)->GetArrayLength(env, user) >= FIELD || (*env)->GetArrayLength(env, pass) >= FIELD ||
        (*env)->GetArrayLength(env, host) >= FIELD) return -22;
    copy_bytes(env, user, a->login);
    copy_bytes(env, pass, a->pass);
    copy_bytes(env, host, a->host);
    return a->login[0] && a->pass[0] && a->host[0] ? 0 : -22;
}

JNI(jint, nativeRuntimeAccountSet)(JNIEnv *env, jobject self, jlong h, jlong token, jlong gen,
                                   jbyteArray user, jbyteArray pass, jbyteArray host, jint port, jint transport) {
    (void)self; (void)gen; (void)transport;
    LOCKED_RT(h);
    if (!r) RETURN(-2);
    if (r->state != 0) RETURN(-16);
    account_t a = r->acc[1];
    int rc = set_account(env, &a, user, pass, host, port);
    if (rc) RETURN(rc);
    a.bound = 0;
    r->acc[1] = a;
    runtime_frame(r, 1, token, 1, 0, 0);
    RETURN(0);
}

JNI(jint, nativeRuntimePrimaryRegister)(JNIEnv *env, jobject self, jlong h, jlong token, jboolean enabled) {
    (void)env; (void)self; (void)token; (void)enabled;
    LOCKED_RT(h);
    RETURN(r ? 0 : -2);
}

JNI(jint, nativeRuntimeStart)(JNIEnv *env, jobject self, jlong h, jlong token, jlong gen) {
    (void)env; (void)self; (void)gen;
    LOCKED_RT(h);
    if (!r) RETURN(-2);
    if (r->state != 0) RETURN(-16);
    r->state = 1;
    runtime_frame(r, 1, token, 3, 0, 0);
    timer_add(50, T_START, r->handle, 0);
    RETURN(0);
}

JNI(jint, nativeRuntimeAccountSlotSet)(JNIEnv *env, jobject self, jlong h, jlong token, jlong gen, jint slot,
                                       jint role, jbyteArray user, jbyteArray pass, jbyteArray host,
                                       jint port, jint transport) {
    (void)self; (void)gen; (void)transport;
    LOCKED_RT(h);
    if (!r) RETURN(-2);
    if (r->state != 2) RETURN(-16);
    if (slot < 1 || slot > 10) RETURN(-22);
    account_t a = r->acc[slot];
    int rc = set_account(env, &a, user, pass, host, port);
    if (rc) RETURN(rc);
    a.bound = 1; a.role = role ? 1 : 0; a.state = role ? 2 : 1;
    r->acc[slot] = a;
    account_frame(r, 1, token, 17, slot, a.state, 0);
    if (role) timer_add(200, T_REGISTER, r->handle, slot);
    RETURN(0);
}

JNI(jint, nativeRuntimeAccountSlotRemove)(JNIEnv *env, jobject self, jlong h, jlong token, jlong gen, jint slot) {
    (void)env; (void)self; (void)gen;
    LOCKED_RT(h);
    if (!r) RETURN(-2);
    if (slot < 1 || slot > 10 || !r->acc[slot].bound) RETURN(-22);
    memset(&r->acc[slot], 0, sizeof(account_t));
    account_frame(r, 1, token, 18, slot, 0, 0);
    RETURN(0);
}

static void end_all(runtime_t *r) {
    for (int i = 0; i < MAXCALLS; i++) {
        call_t *c = &calls[i];
        if (!c->used || rt_of(c) != r) continue;
        if (c->internal) { c->state = 8; leg_end(call_by_id(c->peer), 0, 0, 0, 7); }
        else leg_end(c, 0, 0, 0, 7);
    }
    memset(&r->wait, 0, sizeof r->wait);
    memset(&r->consult, 0, sizeof r->consult);
    memset(&r->blind, 0, sizeof r->blind);
}

JNI(jint, nativeRuntimeStop)(JNIEnv *env, jobject self, jlong h, jlong token, jlong gen) {
    (void)env; (void)self; (void)gen;
    LOCKED_RT(h);
    if (!r) RETURN(-2);
    end_all(r);
    for (int s = 1; s <= 10; s++) if (r->acc[s].bound) r->acc[s].state = 0;
    r->state = 3;
    runtime_frame(r, 1, token, 4, 0, 0);
    timer_add(50, T_STOP, r->handle, 0);
    RETURN(0);
}

JNI(jint, nativeRuntimeAccountClear)(JNIEnv *env, jobject self, jlong h, jlong token, jlong gen) {
    (void)env; (void)self; (void)gen;
    LOCKED_RT(h);
    if (!r) RETURN(-2);
    memset(r->acc, 0, sizeof r->acc);
    runtime_frame(r, 1, token, 2, 0, 0);
    RETURN(0);
}

JNI(jint, nativeRuntimeProductKeepalive)(JNIEnv *env, jobject self, jlong h) {
    (void)env; (void)self;
    LOCKED_RT(h);
    RETURN(r ? 0 : -2);
}

JNI(jint, nativeRuntimeDestroy)(JNIEnv *env, jobject self, jlong h) {
    (void)self;
    LOCKED_RT(h);
    if (!r) RETURN(-2);
    end_all(r);
    while (delivering == h) pthread_cond_wait(&cv, &mu);
    for (int i = 0; i < MAXCALLS; i++) if (calls[i].used && rt_of(&calls[i]) == r) calls[i].used = 0;
    for (queue_t *q = &r->callq; q <= &r->cidq; q++) while (q->count) { free(q->items[q->head]); q->head = (q->head + 1) % QCAP; q->count--; }
    (*env)->DeleteGlobalRef(env, r->cb);
    memset(r, 0, sizeof *r);
    RETURN(0);
}

JNI(jint, nativeProductSetDisplayNameAccount)(JNIEnv *env, jobject self, jint slot, jbyteArray name) {
    (void)self;
    pthread_mutex_lock(&mu);
    runtime_t *r = rt_current();
    if (!r || slot < 1 || slot > 10) RETURN(-22);
    copy_bytes(env, name, r->acc[slot].display);
    RETURN(0);
}

JNI(jint, nativeInternalSettingsAccount)(JNIEnv *env, jobject self, jint slot, jint profile, jboolean enabled,
                                         jboolean confirmed, jbyteArray extension, jbyteArray city) {
    (void)self; (void)profile; (void)confirmed;
    pthread_mutex_lock(&mu);
    runtime_t *r = rt_current();
    if (!r || slot < 1 || slot > 10) RETURN(-22);
    r->acc[slot].internal_enabled = enabled;
    copy_bytes(env, extension, r->acc[slot].extension);
    copy_bytes(env, city, r->acc[slot].city);
    RETURN(0);
}

JNI(jint, nativeInternalSettings)(JNIEnv *env, jobject self, jint profile, jboolean enabled, jboolean confirmed,
                                  jbyteArray extension, jbyteArray city, jbyteArray address, jint prefix,
                                  jlong epoch, jint source) {
    (void)env; (void)self; (void)profile; (void)enabled; (void)confirmed; (void)extension; (void)city;
    (void)address; (void)prefix; (void)epoch; (void)source;
    return 0; /* the local network has no routes or addresses to configure */
}

JNI(jint, nativeWaitingPolicy)(JNIEnv *env, jobject self, jint slot, jboolean enable) {
    (void)env; (void)self;
    pthread_mutex_lock(&mu);
    runtime_t *r = rt_current();
    if (!r || slot < 1 || slot > 10) RETURN(-22);
    r->acc[slot].waiting = enable;
    RETURN(0);
}

JNI(jint, nativeRuntimeCallAccount)(JNIEnv *env, jobject self, jlong h, jlong id) {
    (void)env; (void)self;
    LOCKED_RT(h);
    call_t *c = call_in(r, id);
    RETURN(c ? c->slot : 0);
}

JNI(jint, nativeRuntimeCallDialAccount)(JNIEnv *env, jobject self, jlong h, jlong token, jlong gen, jint slot,
                                        jbyteArray uri, jint caller) {
    (void)self; (void)gen; (void)caller;
    LOCKED_RT(h);
    if (!r) RETURN(-2);
    if (r->state != 2 || slot < 1 || slot > 10 || !r->acc[slot].bound) RETURN(-22);
    if (busy(r)) RETURN(-16);
    char target[FIELD];
    copy_bytes(env, uri, target);
    if (!target[0] || strlen(target) > 64) RETURN(-22);
    call_t *c = new_leg(r, slot, 2, 0);
    if (!c) RETURN(-12);
    snprintf(c->to, FIELD, "%s", target);
    leg_frame(c, 2, 1, token, 20, 0, 0);
    timer_add(100, T_ROUTE, c->id, 0);
    RETURN(0);
}

JNI(jint, nativeRuntimeCallAccept)(JNIEnv *env, jobject self, jlong h, jlong token, jlong gen, jlong id) {
    (void)env; (void)self; (void)gen;
    LOCKED_RT(h);
    RETURN(answer(call_in(r, id), token));
}

static int end_command(runtime_t *r, long id, long token, int op) {
    call_t *c = call_in(r, id);
    if (!c) return -2;
    if (!live(c)) return 0;
    /* A refused incoming call tells the caller it was declined. */
    leg_end(c, 1, c->dir == 1 && !c->answered ? 603 : 0, token, op);
    return 0;
}

JNI(jint, nativeRuntimeCallReject)(JNIEnv *env, jobject self, jlong h, jlong token, jlong gen, jlong id) {
    (void)env; (void)self; (void)gen;
    LOCKED_RT(h);
    RETURN(end_command(r, id, token, 10));
}

JNI(jint, nativeRuntimeCallHangup)(JNIEnv *env, jobject self, jlong h, jlong token, jlong gen, jlong id) {
    (void)env; (void)self; (void)gen;
    LOCKED_RT(h);
    RETURN(end_command(r, id, token, 11));
}

JNI(jint, nativeRuntimeCallSetMuted)(JNIEnv *env, jobject self, jlong h, jlong token, jlong gen, jlong id, jint muted) {
    (void)env; (void)self; (void)gen;
    LOCKED_RT(h);
    call_t *c = call_in(r, id);
    if (!c || c->state != 6) RETURN(-2);
    c->muted = muted != 0;
    leg_frame(c, 6, 1, token, 12, 0, 0);
    RETURN(0);
}

JNI(jint, nativeRuntimeCallSendDtmf)(JNIEnv *env, jobject self, jlong h, jlong token, jlong gen, jlong id, jint digit) {
    (void)env; (void)self; (void)gen;
    LOCKED_RT(h);
    call_t *c = call_in(r, id);
    if (!c || c->state != 6) RETURN(-2);
    if (!digit || !strchr("0123456789*#ABCD", digit)) RETURN(-22);
    size_t n = strlen(c->dtmf);
    if (n == sizeof c->dtmf - 1) memmove(c->dtmf, c->dtmf + 1, n--);
    c->dtmf[n] = (char)digit;
    c->dtmf[n + 1] = 0;
    leg_frame(c, 6, 1, token, 13, 0, 0);
    RETURN(0);
}

JNI(jint, nativeRuntimeCallCallerId)(JNIEnv *env, jobject self, jlong h, jlong token, jlong gen, jlong id) {
    (void)env; (void)self; (void)gen;
    LOCKED_RT(h);
    if (!r) RETURN(-2);
    call_t *c = call_in(r, id);
    if (c && c->dir == 1) caller_id_frame(r, token, 0, c, 0, c->user, c->display, c->to);
    else caller_id_frame(r, token, -2, NULL, 0, "", "", "");
    RETURN(0);
}

JNI(jint, nativeRuntimeCallForgetCallerId)(JNIEnv *env, jobject self, jlong h, jlong token, jlong gen, jlong id) {
    (void)env; (void)self; (void)token; (void)gen;
    LOCKED_RT(h);
    call_t *c = call_in(r, id);
    if (c && !live(c)) c->user[0] = c->display[0] = 0;
    RETURN(c ? 0 : -2);
}

static jbyteArray next_frame(JNIEnv *env, jlong h, int caller_id) {
    LOCKED_RT(h);
    queue_t *q = r ? (caller_id ? &r->cidq : &r->callq) : NULL;
    if (!q || !q->count) RETURN(NULL);
    unsigned char *b = q->items[q->head];
    int len = q->lens[q->head];
    q->head = (q->head + 1) % QCAP;
    q->count--;
    pthread_mutex_unlock(&mu);
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, len, (jbyte *)b);
    memset(b, 0, len);
    free(b);
    return a;
}

JNI(jbyteArray, nativeRuntimeCallNextFrame)(JNIEnv *env, jobject self, jlong h) {
    (void)self;
    return next_frame(env, h, 0);
}

JNI(jbyteArray, nativeRuntimeCallerIdNextFrame)(JNIEnv *env, jobject self, jlong h) {
    (void)self;
    return next_frame(env, h, 1);
}

JNI(jint, nativeSystemHold)(JNIEnv *env, jobject self, jlong gen, jlong id, jboolean hold) {
    (void)env; (void)self;
    pthread_mutex_lock(&mu);
    call_t *c = call_in(rt_by_gen(gen), id);
    if (!c || c->state != 6) RETURN(-2);
    c->hold_target = hold ? 1 : 0;
    c->hold_until = now_ms() + 300;
    RETURN(0);
}

JNI(jint, nativeSystemHoldState)(JNIEnv *env, jobject self, jlong gen, jlong id) {
    (void)env; (void)self;
    pthread_mutex_lock(&mu);
    call_t *c = call_in(rt_by_gen(gen), id);
    if (!c) RETURN(-1);
    if (c->hold != c->hold_target) {
        if (now_ms() < c->hold_until) RETURN(2);
        c->hold = c->hold_target;
    }
    RETURN(c->hold ? 1 : 0);
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *b, int len) {
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)b);
    return a;
}

JNI(jbyteArray, nativeWaitingSnapshot)(JNIEnv *env, jobject self) {
    (void)self;
    pthread_mutex_lock(&mu);
    runtime_t *r = rt_current();
    if (!r || !r->wait.state) RETURN(NULL);
    waiting_t *w = &r->wait;
    unsigned char b[768] = {0};
    put64(b, 0, r->gen); put64(b, 8, w->token); put32(b, 16, w->slot); put32(b, 20, w->state);
    put64(b, 176, w->promoted);
    identity_block(b + 192, w->user, w->display, w->to);
    pthread_mutex_unlock(&mu);
    return bytes(env, b, 768);
}

JNI(jint, nativeWaitingAction)(JNIEnv *env, jobject self, jlong gen, jlong token, jboolean accept) {
    (void)env; (void)self;
    pthread_mutex_lock(&mu);
    runtime_t *r = rt_by_gen(gen);
    if (!r || r->wait.state != 1 || r->wait.token != token) RETURN(-2);
    waiting_t *w = &r->wait;
    call_t *caller = call_by_id(w->caller);
    if (!live(caller)) { w->state = 2; RETURN(-2); }
    if (!accept) {
        w->state = 2;
        leg_end(caller, 0, 486, 0, 7);
        RETURN(0);
    }
    if (busy(r)) RETURN(-16);
    call_t *in = new_leg(r, w->slot, 1, 0);
    if (!in) RETURN(-12);
    snprintf(in->user, FIELD, "%s", w->user);
    snprintf(in->display, FIELD, "%s", w->display);
    snprintf(in->to, FIELD, "%s", w->to);
    in->peer = caller->id;
    caller->peer = in->id;
    w->state = 3;
    w->promoted = in->id;
    leg_frame(in, 1, 2, 0, 7, 0, 0);
    RETURN(0);
}

JNI(jint, nativeConsultStart)(JNIEnv *env, jobject self, jlong gen, jlong id, jbyteArray target) {
    (void)self;
    pthread_mutex_lock(&mu);
    runtime_t *r = rt_by_gen(gen);
    call_t *c = call_in(r, id);
    if (!c || c->state != 6 || consult_active(r)) RETURN(-2);
    consult_t *t = &r->consult;
    memset(t, 0, sizeof *t);
    copy_bytes(env, target, t->target);
    if (!t->target[0] || strlen(t->target) > 64) RETURN(-22);
    t->valid = 1; t->op = next_id++; t->parent = c->id;
    c->hold = c->hold_target = 1;
    consult_set(r, 1, 1, 1, 0, 0);
    timer_add(100, T_CONSULT, c->id, 0);
    RETURN(0);
}

JNI(jint, nativeConsultAction)(JNIEnv *env, jobject self, jlong gen, jlong id, jlong op, jint action) {
    (void)env; (void)self;
    pthread_mutex_lock(&mu);
    runtime_t *r = rt_by_gen(gen);
    call_t *c = call_in(r, id);
    if (!c || !consult_active(r) || r->consult.op != op || r->consult.parent != id) RETURN(-2);
    if (action == 2 && (r->consult.flags & 0x08)) {
        call_t *x = call_by_id(r->consult.child);
        if (x) { x->state = 8; leg_end(call_by_id(x->peer), 0, 0, 0, 7); }
        consult_set(r, 8, 2, 2, 0x01 | 0x20, r->consult.code);
        timer_add(100, T_RETURN, c->id, 0);
        RETURN(0);
    }
    if (action == 3 && r->consult.phase == 5) {
        consult_set(r, 7, 1, 1, 0x01 | 0x02 | 0x04 | 0x20, 202);
        timer_add(100, T_COMMIT, c->id, 0);
        RETURN(0);
    }
    RETURN(-22);
}

JNI(jbyteArray, nativeConsultSnapshot)(JNIEnv *env, jobject self) {
    (void)self;
    pthread_mutex_lock(&mu);
    runtime_t *r = rt_current();
    if (!r || !r->consult.valid) RETURN(NULL);
    unsigned char b[256] = {0};
    consult_t *t = &r->consult;
    if (t->valid == 1) {
        put32(b, 0, 827479107); put16(b, 4, 1); put16(b, 6, 256);
        put32(b, 8, t->phase); put32(b, 12, t->outcome); put32(b, 16, t->reason); put32(b, 20, t->flags);
        put64(b, 24, t->rev); put64(b, 32, t->op); put64(b, 40, r->gen); put64(b, 48, t->parent);
        put32(b, 56, t->code);
        if (strlen(t->target) <= 64) put32(b, 60, put_text(b, 64, t->target, 64));
        put64(b, 128, t->child);
    }
    pthread_mutex_unlock(&mu);
    return bytes(env, b, 256);
}

JNI(jint, nativeBlindTransferStart)(JNIEnv *env, jobject self, jlong gen, jlong id, jbyteArray target) {
    (void)self;
    pthread_mutex_lock(&mu);
    runtime_t *r = rt_by_gen(gen);
    call_t *c = call_in(r, id);
    if (!c || c->state != 6 || !live(call_by_id(c->peer)) || (r->blind.valid == 1 && r->blind.phase <= 2 && r->blind.call == id)) RETURN(-2);
    char to[FIELD];
    copy_bytes(env, target, to);
    if (!to[0] || strlen(to) > 64) RETURN(-22);
    blind_set(r, 1, 1, 0, c->id, next_id++, to);
    timer_add(100, T_BLIND, c->id, 0);
    RETURN(0);
}

JNI(jbyteArray, nativeBlindTransferSnapshot)(JNIEnv *env, jobject self) {
    (void)self;
    pthread_mutex_lock(&mu);
    runtime_t *r = rt_current();
    if (!r || !r->blind.valid) RETURN(NULL);
    unsigned char b[256] = {0};
    blind_t *t = &r->blind;
    if (t->valid == 1) {
        put32(b, 0, 827479106); put16(b, 4, 1); put16(b, 6, 256);
        put32(b, 8, t->dir); put32(b, 12, t->phase); put32(b, 16, t->code);
        put64(b, 24, r->gen); put64(b, 32, r->gen); put64(b, 40, t->call); put64(b, 48, t->op);
        put32(b, 56, put_text(b, 64, t->target, 64));
    }
    pthread_mutex_unlock(&mu);
    return bytes(env, b, 256);
}

JNI(jint, nativeDesktopAudioDevices)(JNIEnv *env, jobject self, jbyteArray input, jbyteArray output) {
    (void)env; (void)self; (void)input; (void)output;
    return 0; /* no audio is carried, so any device choice is accepted */
}

JNI(jlong, nativeRecordingStart)(JNIEnv *env, jobject self, jlong gen, jlong id) {
    (void)env; (void)self;
    pthread_mutex_lock(&mu);
    call_t *c = call_in(rt_by_gen(gen), id);
    if (!c || c->state != 6) RETURN(-1);
    for (int i = 0; i < MAXREC; i++) {
        if (!recs[i].used) {
            recs[i] = (rec_t){next_id++, gen, id, now_ms(), 0, 1};
            RETURN(recs[i].id);
        }
    }
    RETURN(-12);
}

/* Delivers the 20 ms frames (640 interleaved stereo samples each) due since the start. */
JNI(jint, nativeRecordingPull)(JNIEnv *env, jobject self, jlong session, jshortArray pcm, jlongArray info) {
    (void)self;
    pthread_mutex_lock(&mu);
    rec_t *s = NULL;
    for (int i = 0; i < MAXREC; i++) if (recs[i].used && recs[i].id == session) s = &recs[i];
    if (!s) RETURN(-2);
    call_t *c = call_in(rt_by_gen(s->gen), s->call);
    if (!c || c->state != 6) RETURN(-5);
    long due = (now_ms() - s->start) / 20 - s->delivered;
    jsize room = (*env)->GetArrayLength(env, pcm) / 640;
    if (due > 16) due = 16;
    if (due > room) due = room;
    if (due <= 0 || (*env)->GetArrayLength(env, info) < 4) RETURN(0);
    jlong meta[4] = {s->delivered, 0, 0, 0};
    s->delivered += due;
    pthread_mutex_unlock(&mu);
    jshort *samples = calloc((size_t)due * 640, sizeof(jshort));
    (*env)->SetShortArrayRegion(env, pcm, 0, (jsize)due * 640, samples);
    (*env)->SetLongArrayRegion(env, info, 0, 4, meta);
    free(samples);
    return (jint)due;
}

JNI(jint, nativeRecordingStop)(JNIEnv *env, jobject self, jlong session) {
    (void)env; (void)self;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < MAXREC; i++) if (recs[i].used && recs[i].id == session) { recs[i].used = 0; RETURN(0); }
    RETURN(-2);
}
