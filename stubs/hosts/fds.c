/*
 * Stand-in for FDS 5 (serial, MPI and OpenMP builds; not available here). It simulates no
 * fire. It reads the input file it is given, takes CHID and T_END (and RESTART) from it,
 * writes <chid>.smv beside it and prints the "Time Step" progress lines the run monitor
 * parses, in 100 steps of 50 ms each. It stops early when <chid>.stop appears beside the
 * input (saving the time reached in <chid>.restart, which a RESTART run goes on from), and
 * ends when byte 3 arrives on its stdin.
 * Exit status: 0 when done or stopped, 1 when killed or restart data is missing,
 * 2 when the input can't be read.
 * usage: fds <input file>
 */
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define STEPS 100
#define STEP_MS 50

static char input[1 << 20];

/* The value of name in the first &group record of the input, or NULL. */
static char *param(const char *group, const char *name)
{
	size_t gl = strlen(group), nl = strlen(name);
	char *rec = input;
	while ((rec = strstr(rec, group)) != NULL) {
		rec += gl;
		if (rec[0] != ' ' && rec[0] != '\t' && rec[0] != '\r' && rec[0] != '\n' && rec[0] != '/')
			continue;
		char quote = 0;
		for (char *p = rec; *p && (quote || *p != '/'); p++) {
			if (quote) {
				if (*p == quote)
					quote = 0;
			} else if (*p == '\'' || *p == '"') {
				quote = *p;
			} else if (strncmp(p, name, nl) == 0 && strchr(" \t\r\n,", p[-1])) {
				p += nl;
				p += strspn(p, " \t\r\n");
				if (*p == '=')
					return p + 1 + strspn(p + 1, " \t\r\n");
			}
		}
		return NULL;
	}
	return NULL;
}

int main(int argc, char **argv)
{
	if (argc != 2) {
		fprintf(stderr, "usage: fds <input file>\n");
		return 2;
	}
	setvbuf(stdout, NULL, _IOLBF, 0);
	FILE *f = fopen(argv[1], "r");
	if (f == NULL) {
		perror(argv[1]);
		return 2;
	}
	input[fread(input, 1, sizeof(input) - 1, f)] = 0;
	fclose(f);

	char chid[256];
	char *v = param("&HEAD", "CHID");
	if (v == NULL || (*v != '\'' && *v != '"') || sscanf(v + 1, "%255[^'\"]", chid) != 1) {
		fprintf(stderr, "ERROR: no CHID on the HEAD line of %s\n", argv[1]);
		return 2;
	}
	v = param("&TIME", "T_END");
	double tEnd = v != NULL ? atof(v) : 1.0;
	v = param("&MISC", "RESTART");
	int restart = v != NULL && (v[0] == 'T' || v[0] == 't' || ((v[0] == '.') && (v[1] == 'T' || v[1] == 't')));

	/* Output files go beside the input. */
	char dir[4096], path[4400];
	strncpy(dir, argv[1], sizeof(dir) - 1);
	char *slash = strrchr(dir, '/');
	if (slash != NULL)
		slash[1] = 0;
	else
		dir[0] = 0;

	printf(" FDS stand-in (no fire is simulated)\n");
	printf(" Input file: %s\n CHID: %s\n T_END: %g s\n", argv[1], chid, tEnd);

	int step = 0;
	if (restart) {
		snprintf(path, sizeof(path), "%s%s.restart", dir, chid);
		f = fopen(path, "r");
		if (f == NULL || fscanf(f, "%d", &step) != 1) {
			fprintf(stderr, "ERROR: restart file %s not found\n", path);
			return 1;
		}
		fclose(f);
		printf(" Restarting at step %d\n", step);
	}

	snprintf(path, sizeof(path), "%s%s.smv", dir, chid);
	f = fopen(path, "w");
	if (f == NULL) {
		perror(path);
		return 2;
	}
	fprintf(f, "CHID\n %s\n", chid);
	fclose(f);

	char stopPath[4400];
	snprintf(stopPath, sizeof(stopPath), "%s%s.stop", dir, chid);
	struct pollfd in = { 0, POLLIN, 0 };
	while (tEnd > 0 && step < STEPS) {
		if (access(stopPath, F_OK) == 0) {
			snprintf(path, sizeof(path), "%s%s.restart", dir, chid);
			f = fopen(path, "w");
			if (f != NULL) {
				fprintf(f, "%d\n", step);
				fclose(f);
			}
			printf(" STOP: FDS stopped by user\n");
			return 0;
		}
		/* Waits one step for the stop byte; a closed stdin is not watched any more. */
		if (in.fd >= 0 && poll(&in, 1, STEP_MS) > 0) {
			char c;
			ssize_t n = read(0, &c, 1);
			if (n == 1 && c == 3) {
				fprintf(stderr, "FDS stand-in: killed\n");
				return 1;
			}
			if (n <= 0)
				in.fd = -1;
			continue;
		}
		if (in.fd < 0)
			usleep(STEP_MS * 1000);
		step++;
		printf(" Time Step: %6d,    Simulation Time: %10.2f s\n", step, tEnd * step / STEPS);
	}
	printf(" STOP: FDS completed successfully\n");
	return 0;
}
