package com.norbebex.shell
