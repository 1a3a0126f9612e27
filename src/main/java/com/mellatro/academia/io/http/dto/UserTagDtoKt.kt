package com.mellatro.academia.io.http.dto
