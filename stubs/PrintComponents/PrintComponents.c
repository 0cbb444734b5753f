/*
 * Stand-in for the native PrintComponents label library that 001_print loads through JNA
 * (CPPLibrary). Built by stubs/start into libPrintComponents.so; it exports the four calls that
 * CPPLibrary declares. PrintBarcode sends the barCodeList entries of its JSON, one line each, as
 * one job to the CUPS printer named by printerName (lp -d); the label engine behind the real
 * library (the .lab file named by labName) is not rebuilt, so labName is not opened.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

int add(int a, int b) { return a + b; }

int reverse(int flag) { return !flag; }

char *getString(const char *name)
{
    static const char prefix[] = "Hello, ";
    char *s = malloc(sizeof prefix + strlen(name));
    strcpy(s, prefix);
    return strcat(s, name);
}

/* End of the JSON string whose opening quote is at s, or NULL. */
static const char *string_end(const char *s)
{
    for (s++; *s && *s != '"'; s++)
        if (*s == '\\' && s[1]) s++;
    return *s ? s : NULL;
}

/* End of the object or array opened at s (its closing bracket), or NULL. */
static const char *block_end(const char *s)
{
    int depth = 0;
    for (; *s; s++) {
        if (*s == '"') { if (!(s = string_end(s))) return NULL; }
        else if (*s == '{' || *s == '[') depth++;
        else if ((*s == '}' || *s == ']') && --depth == 0) return s;
    }
    return NULL;
}

/* Value of the top-level key in the object text json (as org.json writes it: no spaces). */
static const char *value_of(const char *json, const char *key)
{
    size_t n = strlen(key);
    const char *p = json + 1;
    while (*p == '"') {
        const char *end = string_end(p);
        if (!end || end[1] != ':') return NULL;
        const char *v = end + 2;
        if ((size_t)(end - p - 1) == n && !strncmp(p + 1, key, n)) return v;
        if (*v == '"') end = string_end(v);
        else if (*v == '{' || *v == '[') end = block_end(v);
        else end = v + strcspn(v, ",}") - 1;
        if (!end || end[1] != ',') return NULL;
        p = end + 2;
    }
    return NULL;
}

int PrintBarcode(const char *json)
{
    const char *name = value_of(json, "printerName");
    const char *list = value_of(json, "barCodeList");
    if (!name || *name != '"' || !list || *list != '[') return 0;
    const char *name_end = string_end(name), *list_end = block_end(list);
    if (!name_end || !list_end) return 0;
    char *printer = strndup(name + 1, name_end - name - 1);

    int fd[2];
    if (pipe(fd)) { free(printer); return 0; }
    pid_t pid = fork();
    if (pid == 0) {
        dup2(fd[0], 0);
        close(fd[0]);
        close(fd[1]);
        execlp("lp", "lp", "-s", "-d", printer, "-t", "PrintBarcode", (char *)NULL);
        _exit(127);
    }
    free(printer);
    close(fd[0]);
    if (pid < 0) { close(fd[1]); return 0; }
    FILE *out = fdopen(fd[1], "w");
    for (const char *e = list + 1; e < list_end; e++) {
        if (*e != '{') continue;
        const char *end = block_end(e);
        if (!end) break;
        fprintf(out, "%.*s\n", (int)(end - e + 1), e);
        e = end;
    }
    fclose(out);
    int status;
    if (waitpid(pid, &status, 0) < 0) return 0;
    return WIFEXITED(status) && WEXITSTATUS(status) == 0;
}
