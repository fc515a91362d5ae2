# Read by the scp scripts of the script API (TelShScriptsManager): takes the -name=value
# arguments it passes, and gives ssh/scp the account's password through SSH_ASKPASS.
for arg in "$@"; do
	case "$arg" in
		-host=*) host=${arg#-host=} ;;
		-port=*) port=${arg#-port=} ;;
		-user=*) user=${arg#-user=} ;;
		-pwd=*) ZALMERIO_PWD=${arg#-pwd=} ;;
		-sourceFile=*) source=${arg#-sourceFile=} ;;
		-targetFile=*) target=${arg#-targetFile=} ;;
	esac
done
SSH_ASKPASS="$(dirname "$0")/askpass.sh"
SSH_ASKPASS_REQUIRE=force
export ZALMERIO_PWD SSH_ASKPASS SSH_ASKPASS_REQUIRE
# host keys are not checked, as the SSH media does not check them
opts="-o StrictHostKeyChecking=no -o UserKnownHostsFile=/dev/null -o LogLevel=ERROR"
