#!/usr/bin/env bash
# Starts Debian's dante-server (SOCKS proxy on 127.0.0.1:1080) and the stand-in ICQ network
# (127.0.0.1:5190) in the background, unless they already listen. The network's console reads
# $ICQ_STUB_DIR/in (append commands to it) and writes $ICQ_STUB_DIR/log.
cd "$(dirname "$0")/.."
dir=${ICQ_STUB_DIR:-/tmp/icqstub}
mkdir -p "$dir"
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
listening 1080 || danted -f stubs/danted.conf -D
if ! listening 5190; then
    : > "$dir/in"
    (tail -n +1 -f "$dir/in" | java stubs/IcqServer.java 5190 stubs/users.txt "$dir/received" > "$dir/log" 2>&1 &)
    for i in $(seq 1 60); do listening 5190 && break; sleep 0.5; done
fi
listening 1080 && listening 5190
