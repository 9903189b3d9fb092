#!/usr/bin/env bash
# Stand-in for the audio server: serves stubs/audio over HTTP on this machine, as
# <productId>/<cpid>/<audio>, with Python's http.server. Port 8000 by default, where the app's
# audio_server setting points: bash stubs/audio-server.sh [port]
cd "$(dirname "$0")/audio" && exec python3 -m http.server "${1:-8000}" --bind 127.0.0.1
