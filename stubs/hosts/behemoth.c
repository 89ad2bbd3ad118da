/*
 * Stand-in for the egress modeller's 3-D results viewer (not available here). It shows
 * nothing: it opens the results file given with -r, reports it and exits; status 1 when the
 * file can't be read. -debug is accepted and has no effect here.
 * usage: behemoth [-debug] [-r <results file>]
 */
#include <stdio.h>
#include <string.h>

int main(int argc, char **argv)
{
	const char *results = NULL;
	for (int i = 1; i < argc; i++) {
		if (strcmp(argv[i], "-r") == 0 && i + 1 < argc) {
			results = argv[++i];
		} else if (strcmp(argv[i], "-debug") != 0) {
			fprintf(stderr, "usage: behemoth [-debug] [-r <results file>]\n");
			return 2;
		}
	}
	if (results == NULL) {
		printf("Results viewer stand-in: no results file given\n");
		return 0;
	}
	FILE *f = fopen(results, "rb");
	if (f == NULL) {
		perror(results);
		return 1;
	}
	fseek(f, 0, SEEK_END);
	long size = ftell(f);
	fclose(f);
	printf("Results viewer stand-in: opened %s (%ld bytes)\n", results, size);
	return 0;
}
