/*
 * Stand-in for the FDS run launcher (runfds.exe; not available here). It starts the program
 * it is given with the remaining arguments, at below-normal priority when the first argument
 * is /belownormal. Quotes around an argument are taken off, as the Windows command line does.
 * The program takes over this process, so its stdin, output and exit status are the run's.
 * usage: runfds [/belownormal] <program> [arguments...]
 */
#include <stdio.h>
#include <string.h>
#include <unistd.h>

int main(int argc, char **argv)
{
	int first = 1;
	if (argc > 1 && strcmp(argv[1], "/belownormal") == 0) {
		if (nice(10) == -1)
			perror("nice");
		first = 2;
	}
	if (first >= argc) {
		fprintf(stderr, "usage: runfds [/belownormal] <program> [arguments...]\n");
		return 2;
	}
	for (int i = first; i < argc; i++) {
		size_t n = strlen(argv[i]);
		if (n >= 2 && argv[i][0] == '"' && argv[i][n - 1] == '"') {
			argv[i][n - 1] = 0;
			argv[i]++;
		}
	}
	execv(argv[first], argv + first);
	perror(argv[first]);
	return 2;
}
