#!/usr/bin/env bash
# The test network: the phone's and the box's network namespaces joined by a veth pair, created
# when missing. The phone's end is named with "p2p" so the Wi-Fi Direct path finds it too. Nothing
# here routes outside the two namespaces, so no UPnP multicast leaves them.
set -e
ip netns list | grep -qw welreto-box && exit 0
ip netns add welreto-phone
ip netns add welreto-box
ip link add welreto-p2p netns welreto-phone type veth peer name welreto-box0 netns welreto-box
ip -n welreto-phone addr add 10.77.0.1/24 dev welreto-p2p
ip -n welreto-box addr add 10.77.0.2/24 dev welreto-box0
ip -n welreto-phone link set lo up
ip -n welreto-box link set lo up
ip -n welreto-phone link set welreto-p2p up
ip -n welreto-box link set welreto-box0 up
ip -n welreto-phone route add 224.0.0.0/4 dev welreto-p2p
ip -n welreto-box route add 224.0.0.0/4 dev welreto-box0
