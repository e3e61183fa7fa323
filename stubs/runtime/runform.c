/*
 * Stand-in for the runtime process ("runform") that the Listener Servlet starts through its
 * native library, and that clients may also reach directly. The real program comes with the
 * product's runtime and is not available; this one is written from its Java callers only.
 *
 * Usage: runform webfile=HTTP-<port>
 *
 * Listens on <port> on every local address and serves each connection in its own thread until
 * the peer closes:
 *  - HTTP: each request is a header with a Content-Length (name in any case) and that many body
 *    bytes; each answer is "HTTP/1.1 200 OK" with a Content-Length and a body of the same size.
 *  - A connection whose first bytes are the client's handshake (no HTTP) gets the answers
 *    without HTTP framing.
 * Answer: a body that opens with the handshake (0x47446179, then a 4-byte number) gets
 * 0x4d617465 and a 4-byte random number in place of those 8 bytes; everything else is echoed.
 */
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define NEG_SEND     0x47446179UL
#define NEG_RESPONSE 0x4d617465UL

struct conn {
    int fd;
    size_t pos, len;
    unsigned char buf[8192];
};

static unsigned long get32(const unsigned char *p)
{
    return ((unsigned long)p[0] << 24) | ((unsigned long)p[1] << 16) | ((unsigned long)p[2] << 8) | p[3];
}

static void put32(unsigned char *p, unsigned long v)
{
    p[0] = (unsigned char)(v >> 24);
    p[1] = (unsigned char)(v >> 16);
    p[2] = (unsigned char)(v >> 8);
    p[3] = (unsigned char)v;
}

/* Turns a request body into its answer, in place: the handshake is answered, the rest echoed. */
static void answer(unsigned char *body, size_t n)
{
    if (n >= 8 && get32(body) == NEG_SEND) {
        put32(body, NEG_RESPONSE);
        put32(body + 4, ((unsigned long)random() << 16) ^ (unsigned long)random());
    }
}

/* Reads more bytes after those buffered (compacting first); -1 at end of stream or error. */
static int fill(struct conn *c)
{
    ssize_t n;

    if (c->pos > 0) {
        memmove(c->buf, c->buf + c->pos, c->len - c->pos);
        c->len -= c->pos;
        c->pos = 0;
    }
    if (c->len == sizeof c->buf)
        return 0;
    do
        n = recv(c->fd, c->buf + c->len, sizeof c->buf - c->len, 0);
    while (n < 0 && errno == EINTR);
    if (n <= 0)
        return -1;
    c->len += (size_t)n;
    return 0;
}

static int read_n(struct conn *c, unsigned char *p, size_t n)
{
    size_t k;

    while (n > 0) {
        if (c->pos == c->len && fill(c) != 0)
            return -1;
        k = c->len - c->pos < n ? c->len - c->pos : n;
        memcpy(p, c->buf + c->pos, k);
        c->pos += k;
        p += k;
        n -= k;
    }
    return 0;
}

static int write_n(int fd, const unsigned char *p, size_t n)
{
    ssize_t k;

    while (n > 0) {
        k = send(fd, p, n, 0);
        if (k < 0 && errno == EINTR)
            continue;
        if (k <= 0)
            return -1;
        p += k;
        n -= (size_t)k;
    }
    return 0;
}

/* One header line without its line end (cut to the size of line); -1 at end of stream. */
static int read_line(struct conn *c, char *line, size_t size)
{
    size_t n = 0;
    unsigned char ch;

    for (;;) {
        if (read_n(c, &ch, 1) != 0)
            return -1;
        if (ch == '\n')
            break;
        if (n + 1 < size)
            line[n++] = (char)ch;
    }
    if (n > 0 && line[n - 1] == '\r')
        n--;
    line[n] = '\0';
    return 0;
}

/* Client without HTTP: answer the handshake, then echo everything as it comes. */
static void serve_raw(struct conn *c)
{
    while (c->len < 8)
        if (fill(c) != 0)
            return;
    answer(c->buf, c->len);
    do {
        if (write_n(c->fd, c->buf + c->pos, c->len - c->pos) != 0)
            return;
        c->pos = c->len;
    } while (fill(c) == 0);
}

static void serve_http(struct conn *c)
{
    char line[1024], head[128];
    unsigned char *out;
    long length;
    int hlen, lines;

    for (;;) {
        length = 0;
        lines = 0;
        for (;;) {
            if (read_line(c, line, sizeof line) != 0)
                return;
            if (line[0] == '\0') {
                if (lines > 0)
                    break;
                continue;       /* blank lines before a request line */
            }
            lines++;
            if (strncasecmp(line, "Content-Length:", 15) == 0)
                length = strtol(line + 15, NULL, 10);
        }
        if (length < 0)
            length = 0;
        hlen = snprintf(head, sizeof head, "HTTP/1.1 200 OK\r\n"
                        "Content-Type: application/octet-stream\r\n"
                        "Content-Length: %ld\r\n\r\n", length);
        out = malloc((size_t)hlen + (size_t)length);
        if (out == NULL)
            return;
        memcpy(out, head, (size_t)hlen);
        if (read_n(c, out + hlen, (size_t)length) != 0) {
            free(out);
            return;
        }
        answer(out + hlen, (size_t)length);
        if (write_n(c->fd, out, (size_t)hlen + (size_t)length) != 0) {
            free(out);
            return;
        }
        free(out);
    }
}

static void *serve(void *arg)
{
    struct conn *c = arg;

    while (c->len < 4)
        if (fill(c) != 0)
            goto done;
    if (get32(c->buf) == NEG_SEND)
        serve_raw(c);
    else
        serve_http(c);
done:
    close(c->fd);
    free(c);
    return NULL;
}

static int listen_on(int port)
{
    int s, on = 1, off = 0;
    struct sockaddr_in6 a6;
    struct sockaddr_in a4;

    /* one dual-stack socket covers every IPv4 and IPv6 address; IPv4 alone if there is no IPv6 */
    s = socket(AF_INET6, SOCK_STREAM, 0);
    if (s >= 0) {
        setsockopt(s, IPPROTO_IPV6, IPV6_V6ONLY, &off, sizeof off);
        setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
        memset(&a6, 0, sizeof a6);
        a6.sin6_family = AF_INET6;
        a6.sin6_addr = in6addr_any;
        a6.sin6_port = htons((unsigned short)port);
        if (bind(s, (struct sockaddr *)&a6, sizeof a6) != 0) {
            close(s);
            return -1;
        }
    } else {
        s = socket(AF_INET, SOCK_STREAM, 0);
        if (s < 0)
            return -1;
        setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
        memset(&a4, 0, sizeof a4);
        a4.sin_family = AF_INET;
        a4.sin_addr.s_addr = htonl(INADDR_ANY);
        a4.sin_port = htons((unsigned short)port);
        if (bind(s, (struct sockaddr *)&a4, sizeof a4) != 0) {
            close(s);
            return -1;
        }
    }
    if (listen(s, 16) != 0) {
        close(s);
        return -1;
    }
    return s;
}

int main(int argc, char **argv)
{
    const char *prefix = "webfile=HTTP-";
    int i, port = 0, s, fd;
    pthread_t t;
    struct conn *c;

    for (i = 1; i < argc; i++)
        if (strncasecmp(argv[i], prefix, strlen(prefix)) == 0)
            port = atoi(argv[i] + strlen(prefix));
    if (port <= 0 || port > 65535) {
        fprintf(stderr, "usage: %s webfile=HTTP-<port>\n", argv[0]);
        return 2;
    }
    signal(SIGPIPE, SIG_IGN);
    srandom((unsigned)time(NULL) ^ (unsigned)getpid());
    s = listen_on(port);
    if (s < 0) {
        fprintf(stderr, "runform: cannot listen on port %d: %s\n", port, strerror(errno));
        return 1;
    }
    printf("runform: pid %d listening on port %d\n", (int)getpid(), port);
    fflush(stdout);
    for (;;) {
        fd = accept(s, NULL, NULL);
        if (fd < 0) {
            if (errno == EINTR || errno == ECONNABORTED)
                continue;
            fprintf(stderr, "runform: accept: %s\n", strerror(errno));
            return 1;
        }
        c = calloc(1, sizeof *c);
        if (c == NULL) {
            close(fd);
            continue;
        }
        c->fd = fd;
        if (pthread_create(&t, NULL, serve, c) != 0) {
            close(fd);
            free(c);
            continue;
        }
        pthread_detach(t);
        printf("runform: port %d: new connection\n", port);
        fflush(stdout);
    }
}
