/*
 * Stand-in for MPICH2's mpiexec (not available here). It answers the credential exchange:
 * -whoami prints the user name; -register reads the account, the password and its
 * confirmation from stdin and registers the account (the password is checked for being given
 * and confirmed, and is not stored); -validate prints SUCCESS when this user is registered,
 * else FAIL. Registrations are kept in the file mpiexec.registered beside this program.
 * A run (-n <count> <program> [arguments...]) needs a registration and starts the program
 * once; it takes over this process, so its stdin, output and exit status are the run's.
 * -noprompt, -port, -priority and -channel are accepted and have no effect here.
 * usage: mpiexec -validate|-whoami|-register [-port <port>]
 *        mpiexec [-noprompt] [-port <port>] [-priority <p>] [-channel <c>] -n <count> <program> [arguments...]
 */
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static char registry[4096];

static const char *user(void)
{
	struct passwd *pw = getpwuid(getuid());
	return pw != NULL ? pw->pw_name : "";
}

static int registered(void)
{
	char line[256];
	int found = 0;
	FILE *f = fopen(registry, "r");
	if (f == NULL)
		return 0;
	while (!found && fgets(line, sizeof(line), f) != NULL) {
		line[strcspn(line, "\r\n")] = 0;
		found = strcmp(line, user()) == 0;
	}
	fclose(f);
	return found;
}

static int do_register(void)
{
	char account[256], pw[256], pw2[256];
	printf("account: ");
	if (fgets(account, sizeof(account), stdin) == NULL)
		return 1;
	printf("password: ");
	if (fgets(pw, sizeof(pw), stdin) == NULL)
		return 1;
	printf("confirm password: ");
	if (fgets(pw2, sizeof(pw2), stdin) == NULL)
		return 1;
	printf("\n");
	account[strcspn(account, "\r\n")] = 0;
	pw[strcspn(pw, "\r\n")] = 0;
	pw2[strcspn(pw2, "\r\n")] = 0;
	int ok = pw[0] != 0 && strcmp(pw, pw2) == 0;
	memset(pw, 0, sizeof(pw));
	memset(pw2, 0, sizeof(pw2));
	if (!ok) {
		printf("Passwords are empty or do not match; nothing registered.\n");
		return 1;
	}
	FILE *f = fopen(registry, "a");
	if (f == NULL) {
		perror(registry);
		return 1;
	}
	fprintf(f, "%s\n", account);
	fclose(f);
	printf("Account %s registered.\n", account);
	return 0;
}

int main(int argc, char **argv)
{
	setvbuf(stdout, NULL, _IOLBF, 0);
	const char *slash = strrchr(argv[0], '/');
	snprintf(registry, sizeof(registry), "%.*smpiexec.registered", slash != NULL ? (int) (slash - argv[0] + 1) : 0, argv[0]);
	int i = 1;
	const char *count = "1";
	for (; i < argc && argv[i][0] == '-'; i++) {
		if (strcmp(argv[i], "-validate") == 0) {
			printf(registered() ? "SUCCESS\n" : "FAIL\n");
			return 0;
		} else if (strcmp(argv[i], "-whoami") == 0) {
			printf("%s\n", user());
			return 0;
		} else if (strcmp(argv[i], "-register") == 0) {
			return do_register();
		} else if (strcmp(argv[i], "-n") == 0 && i + 1 < argc) {
			count = argv[++i];
		} else if ((strcmp(argv[i], "-port") == 0 || strcmp(argv[i], "-priority") == 0
				|| strcmp(argv[i], "-channel") == 0) && i + 1 < argc) {
			i++;
		} else if (strcmp(argv[i], "-noprompt") != 0) {
			fprintf(stderr, "mpiexec: unknown option %s\n", argv[i]);
			return 2;
		}
	}
	if (i >= argc) {
		fprintf(stderr, "mpiexec: no program given\n");
		return 2;
	}
	if (!registered()) {
		fprintf(stderr, "mpiexec: no credentials registered for %s (use mpiexec -register)\n", user());
		return 1;
	}
	printf("mpiexec stand-in: %s processes requested, starting one: %s\n", count, argv[i]);
	execv(argv[i], argv + i);
	perror(argv[i]);
	return 2;
}
