/*
 * Stand-in for Smokeview (not available here). It shows nothing: it opens the file it is
 * given (a <chid>.smv), reports it and exits; status 1 when the file can't be read.
 * usage: smokeview <file.smv>
 */
#include <stdio.h>

int main(int argc, char **argv)
{
	if (argc != 2) {
		fprintf(stderr, "usage: smokeview <file.smv>\n");
		return 2;
	}
	FILE *f = fopen(argv[1], "r");
	if (f == NULL) {
		perror(argv[1]);
		return 1;
	}
	long lines = 0;
	int c;
	while ((c = fgetc(f)) != EOF)
		lines += c == '\n';
	fclose(f);
	printf("Smokeview stand-in: opened %s (%ld lines)\n", argv[1], lines);
	return 0;
}
